/*
 * Two plain constants, DATE and SEMVER, with no fields or methods.
 */
package org.jalrenor.repomd.npm;

public enum VersionResolutionStrategy {
    DATE,
    SEMVER
}
