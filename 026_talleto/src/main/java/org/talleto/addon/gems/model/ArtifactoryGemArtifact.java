/*
 * Wraps a caller-supplied InputStream as a GemArtifact. getStream returns that same stream, and
 * dispose closes it through closeQuietly, so an IOException from close is swallowed.
 */
package org.talleto.addon.gems.model;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jalrenor.metadata.extractor.api.GemArtifact;

public class ArtifactoryGemArtifact implements GemArtifact {

    private final InputStream inputStream;

    public ArtifactoryGemArtifact(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public InputStream getStream() {
        return inputStream;
    }

    @Override
    public void dispose() {
        IOUtils.closeQuietly(inputStream);
    }
}
