// Stand-in for the server core: a file as the REST API describes it.
package org.talleto.api.rest.artifact;

public class RestFileInfo {
    public String uri;
    public String slf;
    public String downloadUri;
    public String repo;
    public String path;
    public String created;
    public String lastModified;
    public long size;
    public String mimeType;
    public String createdBy;
    public String modifiedBy;
    public String lastUpdated;
    public Checksums checksums;
    public Checksums originalChecksums;

    /**
     * The file's checksums (as stored, or as the client that deployed it gave them).
     */
    public static class Checksums {
        public String sha1;
        public String sha256;
        public String md5;
    }
}
