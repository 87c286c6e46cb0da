// Stand-in for the server core: the blob info (JSON) of a stored binary, as a replicator sends it on.
package org.talleto.api.blobinfo;

public interface BlobInfoService {

    /**
     * @param sha2     the SHA-256 of a stored file
     * @param mimeType the MIME type the blob info names
     * @param auth     the caller's authorization, for the replicator
     */
    String getBlobInfo(String sha2, String mimeType, String auth);
}
