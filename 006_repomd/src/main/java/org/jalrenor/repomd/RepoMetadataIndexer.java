package org.jalrenor.repomd;

/**
 * Writes a repository's metadata files from the given index events.
 */
public interface RepoMetadataIndexer<C extends WorkContext, E extends IndexEvent> {

    void index(Repo<C> repo, E... indexEvents);
}
