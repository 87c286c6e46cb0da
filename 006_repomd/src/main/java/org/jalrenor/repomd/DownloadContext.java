package org.jalrenor.repomd;

/**
 * A request to download a file from a repository.
 */
public interface DownloadContext {
}
