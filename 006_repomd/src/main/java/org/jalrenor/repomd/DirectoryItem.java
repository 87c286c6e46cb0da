package org.jalrenor.repomd;

/**
 * An entry of a repository folder: a file or a sub-folder.
 */
public interface DirectoryItem {
}
