package org.jalrenor.repomd;

/**
 * What a repository handler works with besides the repository itself.
 */
public interface WorkContext {
}
