// Stand-in for the server core: how an item of a build differs from the build it is compared with.
package org.talleto.api.build.diff;

public enum BuildsDiffStatus {
    NEW, UPDATED, UNCHANGED, REMOVED
}
