/*
 * Possible states reported for a release bundle.
 */
package org.jalrenor.xray.client.models.releasebundle;

public enum ReleaseBundleStatus {
    ALLOWED,
    BLOCKED,
    IN_PROGRESS,
    NOT_FOUND,
    NOT_INDEXED_BY_POLICY
}
