package org.jalrenor.repomd;

/**
 * An entry of a repository folder: a file or a sub-folder.
 */
public interface DirectoryItem {

    /**
     * The path of the entry inside its repository.
     */
    String getPath();
}
