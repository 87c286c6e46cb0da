/*
 * Mutable holder of three checksum strings. Each field starts as null and is set on its own, so
 * any mix of SHA-1, SHA-256 and MD5 may be present.
 */
package org.talleto.addon.xray.eventMsg;

/**
 * The checksums of the item an Xray event is about.
 */
public class ChecksumsData {

    private String sha1;
    private String sha256;
    private String md5;

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
