// Stand-in for the maker's build-info library: the fields that artifacts and dependencies share.
package org.jalrenor.build.api;

public abstract class BaseBuildFileBean extends BaseBuildBean implements BuildFileBean {

    private String type;
    private String sha1;
    private String sha256;
    private String md5;
    private String remotePath;

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    @Override
    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }
}
