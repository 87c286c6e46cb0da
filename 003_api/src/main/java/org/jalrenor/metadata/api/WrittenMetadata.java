package org.jalrenor.metadata.api;

import java.io.Serializable;

/**
 * A metadata file that a writer stored through a {@link MetadataSink}: its type (e.g. "primary") and its path
 * relative to the sink's root (e.g. "repodata/&lt;checksum&gt;-primary.xml.gz").
 */
public interface WrittenMetadata extends Serializable {

    String getId();

    String getPath();
}
