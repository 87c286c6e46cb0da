// Stand-in for the maker's binary-store library: the HTTP headers that carry a binary's checksums, length and request flags.
package org.jalrenor.storage.binstore.ifc.model;

public enum BinaryElementHeaders {
    CHECKSUM_SHA1("X-Checksum-Sha1"),
    CHECKSUM_SHA256("X-Checksum-Sha256"),
    CHECKSUM_MD5("X-Checksum-Md5"),
    ACTUAL_LENGTH("X-Actual-Length"),
    LOCAL_ONLY("X-Local-Only"),
    SKIP_CACHE("X-Skip-Cache"),
    ARTIFACT_NAME("X-Artifact-Name"),
    CONTENT_TYPE("X-Content-Type"),
    USER_NAME("X-User-Name");

    private final String headerName;

    BinaryElementHeaders(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }
}
