package org.jalrenor.metadata.extractor.api;

import java.io.InputStream;

/**
 * A .gem file to read: its stream, and its disposal when read.
 */
public interface GemArtifact {

    InputStream getStream();

    void dispose();
}
