package org.jalrenor.repomd;

/**
 * A request to upload a file to a repository.
 */
public interface UploadContext {
}
