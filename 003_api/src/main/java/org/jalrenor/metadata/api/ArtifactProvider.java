package org.jalrenor.metadata.api;

import java.util.Collection;

/**
 * Supplies the artifacts to index.
 */
public interface ArtifactProvider<A> {

    Collection<A> getArtifacts();
}
