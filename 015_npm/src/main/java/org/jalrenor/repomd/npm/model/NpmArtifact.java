package org.jalrenor.repomd.npm.model;

import org.jalrenor.repomd.Artifact;

/**
 * An npm tarball artifact that knows the package version it holds.
 */
public interface NpmArtifact extends Artifact {

    String getPackageVersion();
}
