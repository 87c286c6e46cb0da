// Stand-in for the maker's binary-store library: a binary's checksums and length.
package org.jalrenor.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BinaryElementImpl implements BinaryElement {

    private String sha1;
    private String sha2;
    private String md5;
    private long length;
    private Map<String, String> headers = new HashMap<>();

    public BinaryElementImpl() {
    }

    public BinaryElementImpl(String sha1, String sha2, String md5, long length) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
    }

    @Override
    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    @Override
    public String getSha2() {
        return sha2;
    }

    public void setSha2(String sha2) {
        this.sha2 = sha2;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    protected void setHeaders(Map<String, String> headers) {
        this.headers = headers == null ? new HashMap<>() : headers;
    }

    @Override
    public String toString() {
        return "{sha1=" + sha1 + ", sha2=" + sha2 + ", md5=" + md5 + ", length=" + length + "}";
    }
}
