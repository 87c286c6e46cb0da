package org.jalrenor.repomd;

/**
 * A stored file of a repository.
 */
public interface Artifact {

    /**
     * The path of the file inside its repository.
     */
    String getPath();
}
