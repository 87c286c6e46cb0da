package org.jalrenor.repomd.pypi.indexer.local;

import com.google.common.base.Function;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.pypi.model.PypiArtifact;

/**
 * The artifacts a PyPI repository finds are PyPI artifacts.
 */
public class ToPypiArtifactFunction implements Function<Artifact, PypiArtifact> {

    @Override
    public PypiArtifact apply(Artifact artifact) {
        return (PypiArtifact) artifact;
    }
}
