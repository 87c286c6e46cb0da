/*
 * Immutable-looking event payload for an indexing request, filled either through setters or
 * through the nested builder, whose fluent calls collect values and whose build() hands them to a
 * package-private constructor. The builder normalises paths by prepending a slash, owns a fresh
 * ChecksumData that its sha1, sha256 and md5 calls mutate, and passes that same instance to the
 * built request. Source path and source repo key reach the request only as a pair.
 */
package org.jalrenor.xray.client.models.event;

import org.jalrenor.xray.client.models.request.XrayRequest;

public class IndexEventRequest implements XrayRequest {
    private String eventType;
    private String downloadUrl;
    private String repoKey;
    private String artifactoryId;
    private ChecksumData checksums;
    private String path;
    private String origEventType;
    private String sourcePath;
    private String sourceRepoKey;
    private String componentId;
    private String buildName;
    private String buildNumber;
    private String releaseBundleName;
    private String releaseBundleVersion;

    /**
     * Leaves every field null; values then come only from the setters, which skip the builder's
     * slash prefix and pair check.
     */
    public IndexEventRequest() {

    }

    /**
     * Package-private, so outside the package instances come from XrayEventBuilder.build() or the
     * no-arg constructor. Fields are copied by reference, so checksums is the builder's own
     * ChecksumData object.
     */
    IndexEventRequest(XrayEventBuilder xrayEventBuilder) {
        this.eventType = xrayEventBuilder.eventType;
        this.origEventType = xrayEventBuilder.origEventType;
        this.downloadUrl = xrayEventBuilder.downloadUrl;
        this.repoKey = xrayEventBuilder.repoKey;
        this.artifactoryId =  xrayEventBuilder.artifactoryId;
        this.checksums = xrayEventBuilder.checksums;
        this.path = xrayEventBuilder.path;
        this.componentId = xrayEventBuilder.componentId;
        this.buildName = xrayEventBuilder.buildName;
        this.buildNumber = xrayEventBuilder.buildNumber;
        this.releaseBundleName = xrayEventBuilder.releaseBundleName;
        this.releaseBundleVersion = xrayEventBuilder.releaseBundleVersion;
        // Both must be set or neither is kept: a builder given sourcePath but no sourceRepoKey
        // produces a request with both null. After sourcePath() is called its value is never null,
        // since even sourcePath(null) stores "/null".
        if (xrayEventBuilder.sourcePath != null && xrayEventBuilder.sourceRepoKey != null) {
            this.sourcePath = xrayEventBuilder.sourcePath;
            this.sourceRepoKey = xrayEventBuilder.sourceRepoKey;
        }
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getOrigEventType() {
        return origEventType;
    }

    public void setOrigEventType(String origEventType) {
        this.origEventType = origEventType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public void setRepoKey(String repoKey) {
        this.repoKey = repoKey;
    }

    public String getArtifactoryId() {
        return artifactoryId;
    }

    public void setArtifactoryId(String artifactoryId) {
        this.artifactoryId = artifactoryId;
    }

    public ChecksumData getChecksums() {
        return checksums;
    }

    public void setChecksums(ChecksumData checksums) {
        this.checksums = checksums;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * No slash is added here, unlike the builder, and no pairing with sourceRepoKey is enforced.
     */
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getSourceRepoKey() {
        return sourceRepoKey;
    }

    public void setSourceRepoKey(String sourceRepoKey) {
        this.sourceRepoKey = sourceRepoKey;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getReleaseBundleName() {
        return releaseBundleName;
    }

    public void setReleaseBundleName(String releaseBundleName) {
        this.releaseBundleName = releaseBundleName;
    }

    public String getReleaseBundleVersion() {
        return releaseBundleVersion;
    }

    public void setReleaseBundleVersion(String releaseBundleVersion) {
        this.releaseBundleVersion = releaseBundleVersion;
    }


    /**
     * Fluent builder: every setter-style method returns this, so calls chain before build(); only
     * eventType, repoKey and path are required up front.
     */
    public static class XrayEventBuilder {
        private String eventType;
        private String origEventType;
        private String downloadUrl;
        private String repoKey;
        private String artifactoryId;
        private ChecksumData checksums;
        private String path;
        private String sourcePath;
        private String sourceRepoKey;
        private String componentId;
        private String buildName;
        private String buildNumber;
        private String releaseBundleName;
        private String releaseBundleVersion;

        /**
         * The ChecksumData is created here so the checksum methods can fill it one hash at a time
         * without a null check.
         */
        public XrayEventBuilder(String eventType, String repoKey, String path) {
            this.checksums = new ChecksumData();
            this.eventType = eventType;
            this.repoKey = repoKey;
            // The path is stored with a leading slash: path "libs/a.jar" becomes "/libs/a.jar",
            // "/a.jar" becomes "//a.jar", and null becomes "/null".
            this.path = "/" + path;
        }

        public XrayEventBuilder sha1(String sha1) {
            // Mutates the shared ChecksumData, so calling this after build() also changes the
            // checksums of requests already built.
            this.checksums.setSha1(sha1);
            return this;
        }

        public XrayEventBuilder sha256(String sha256) {
            this.checksums.setSha256(sha256);
            return this;
        }

        public XrayEventBuilder md5(String md5) {
            this.checksums.setMd5(md5);
            return this;
        }

        public XrayEventBuilder origEventType(String origEventType) {
            this.origEventType = origEventType;
            return this;
        }

        public XrayEventBuilder sourcePath(String sourcePath) {
            // Same slash prefix as the constructor's path, e.g. "old/a.jar" becomes "/old/a.jar".
            this.sourcePath = "/" + sourcePath;
            return this;
        }

        public XrayEventBuilder sourceRepoKey(String sourceRepoKey) {
            this.sourceRepoKey = sourceRepoKey;
            return this;
        }

        public XrayEventBuilder downloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        public XrayEventBuilder artifactoryId(String artifactoryId) {
            this.artifactoryId = artifactoryId;
            return this;
        }

        public XrayEventBuilder componentId(String componentId) {
            this.componentId = componentId;
            return this;
        }

        public XrayEventBuilder buildName(String name) {
            this.buildName = name;
            return this;
        }

        public XrayEventBuilder buildNumber(String number) {
            this.buildNumber = number;
            return this;
        }

        public XrayEventBuilder releaseBundleName(String name) {
            this.releaseBundleName = name;
            return this;
        }

        public XrayEventBuilder releaseBundleVersion(String version) {
            this.releaseBundleVersion = version;
            return this;
        }

        /**
         * Each call creates a new request, but all of them share this builder's ChecksumData
         * instance.
         */
        public IndexEventRequest build() {
            return new IndexEventRequest(this);
        }
    }
}
