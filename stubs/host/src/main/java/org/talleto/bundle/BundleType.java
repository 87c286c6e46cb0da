// Stand-in for the server core: the kind of a release bundle: one stored here from its source (SOURCE) or one received
// from a distribution (TARGET).
package org.talleto.bundle;

public enum BundleType {
    SOURCE, TARGET
}
