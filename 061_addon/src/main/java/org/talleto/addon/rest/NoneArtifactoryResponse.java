/*
 * Response base class that passes data through the inherited sendStream unchanged, writing no
 * progress marks, then calls onStreamCompleted, but only when streaming returned normally;
 * subclasses write their result to the shared writer there.
 */
package org.talleto.addon.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.talleto.request.InternalArtifactoryResponse;

/**
 * No-progress artifactory response
 *
 */
public abstract class NoneArtifactoryResponse extends InternalArtifactoryResponse {

    protected final Writer writer;

    public NoneArtifactoryResponse(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void sendStream(InputStream is) throws IOException {
        super.sendStream(is);

        onStreamCompleted();
    }

    /**
     * Called after streaming is done
     */
    protected abstract void onStreamCompleted() throws IOException;
}
