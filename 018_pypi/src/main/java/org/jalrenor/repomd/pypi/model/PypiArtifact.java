/*
 * Abstract PyPI artifact that adds MD5, yanked and requires-python accessors to Artifact, and
 * leaves the Comparable ordering to subclasses.
 */
package org.jalrenor.repomd.pypi.model;

import org.jalrenor.repomd.Artifact;

public abstract class PypiArtifact implements Artifact, Comparable<PypiArtifact> {

    @Override
    public abstract String getName();

    public abstract String getMd5();

    public abstract String getYanked();

    public abstract String getRequiresPython();
}
