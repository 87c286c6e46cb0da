package org.jalrenor.metadata.extractor.api;

import java.io.InputStream;

/**
 * A gem's quick index specification (NAME-VERSION.gemspec.rz: a deflated Marshal of the Gem::Specification) to
 * read: its stream, and its disposal when read.
 */
public interface GemspecArtifact {

    InputStream getStream();

    void dispose();
}
