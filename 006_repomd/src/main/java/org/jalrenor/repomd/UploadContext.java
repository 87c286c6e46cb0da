package org.jalrenor.repomd;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

/**
 * A request to upload a file to a repository.
 */
public class UploadContext {

    private String path;
    private InputStream content;
    private String md5;
    private final Multimap<String, String> attributes = LinkedHashMultimap.create();
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private String sha1;

    public UploadContext() {
    }

    public UploadContext(String path) {
        this.path = path;
    }

    public UploadContext path(String path) {
        this.path = path;
        return this;
    }

    public UploadContext content(InputStream content) {
        this.content = content;
        return this;
    }

    /**
     * The MD5 checksum the client gives for the content, in hex.
     */
    public UploadContext md5(String md5) {
        this.md5 = md5;
        return this;
    }

    /**
     * Attributes to set on the uploaded file.
     */
    public UploadContext attributes(Multimap<String, String> attributes) {
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
        return this;
    }

    /**
     * The SHA-1 checksum the client gives for the content (null when none).
     */
    public UploadContext sha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    public String getPath() {
        return path;
    }

    public InputStream getContent() {
        return content;
    }

    public String getMd5() {
        return md5;
    }

    public Multimap<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Headers of the request that brought the file (e.g. checksum deploy).
     */
    public UploadContext addRequestHeaders(Map<String, String> headers) {
        requestHeaders.putAll(headers);
        return this;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }
}
