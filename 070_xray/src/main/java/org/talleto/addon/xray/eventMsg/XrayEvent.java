/*
 * Holds one event message about a repository item, a copy or move, a component or a build, as
 * plain fields with getters and setters. An instance is made in one of two ways: the public no-arg
 * constructor followed by setters, or the nested XrayEventBuilder. The builder's constructor takes
 * the four values every event needs, its chained methods add the rest, and build() copies them
 * into a new event. The builder puts a "/" in front of every path it is given, and build() keeps
 * the source path and source repo key only as a pair.
 */
package org.talleto.addon.xray.eventMsg;

import org.talleto.repo.RepoPath;

public class XrayEvent {

    private String eventType;
    /**
     * Copied unchanged from the builder or setter and left at 0 when neither sets it.
     */
    private long eventTime;
    private String downloadUrl;
    private String repoKey;
    private String artifactoryId;
    /**
     * Through the builder this is never null, because the builder starts with its own
     * ChecksumsData. After the no-arg constructor it stays null until setChecksums is called.
     */
    private ChecksumsData checksums;

    //Path Will start with an "/" char. Examples: in repo = artifact1/artifact2 will have this path = "/artifact1/artifact2"
    private String path;

    //On copy and move events
    private String sourcePath;
    /**
     * Set only together with sourcePath, for copy and move events; otherwise both stay null.
     */
    private String sourceRepoKey;

    //Components
    private String componentId;

    //Build
    private String buildName;
    private String buildNumber;


    /**
     * Leaves every reference field null and eventTime 0, so the setters are the only way to fill
     * this instance.
     */
    public XrayEvent() {
        //Do Nothing
    }

    /**
     * Reachable only through XrayEventBuilder.build(). It copies each builder field into the new
     * event.
     */
    private XrayEvent(XrayEventBuilder xrayEventBuilder) {
        this.eventType = xrayEventBuilder.eventType;
        this.eventTime = xrayEventBuilder.eventTime;
        this.downloadUrl = xrayEventBuilder.downloadUrl;
        this.repoKey = xrayEventBuilder.repoKey;
        this.artifactoryId = xrayEventBuilder.artifactoryId;
        this.checksums = xrayEventBuilder.checksums;
        this.path = xrayEventBuilder.path;
        this.componentId = xrayEventBuilder.componentId;
        this.buildName = xrayEventBuilder.buildName;
        this.buildNumber = xrayEventBuilder.buildNumber;
        // The source fields are taken as a pair or not at all. If either one is null, both stay
        // null on the event, so a reader never sees a source path without its repo key.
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

    public ChecksumsData getChecksums() {
        return checksums;
    }

    public void setChecksums(ChecksumsData checksums) {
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

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    /**
     * Collects event values in chained calls. The constructor fixes type, time, repo key and path,
     * and the other methods return this so calls can be chained before build().
     */
    public static class XrayEventBuilder {
        private String eventType;
        private long eventTime;
        private String downloadUrl;
        private String repoKey;
        private String artifactoryId;
        /**
         * Each builder owns one ChecksumsData that sha1, sha256 and md5 fill in place. build()
         * hands this same object to the event, so a checksum call made after build() also shows on
         * the event already built.
         */
        private ChecksumsData checksums = new ChecksumsData();
        private String path;
        private String sourcePath;
        private String sourceRepoKey;
        private String componentId;
        private String buildName;
        private String buildNumber;

        /**
         * The path is stored with a leading slash, so "libs/a.jar" becomes "/libs/a.jar". The
         * caller passes the path without that slash.
         */
        public XrayEventBuilder(String eventType, long eventTime, String repoKey, String path) {
            this.eventType = eventType;
            this.eventTime = eventTime;
            this.repoKey = repoKey;
            //Path starts with a "/"
            this.path = "/" + path;
        }

        /**
         * Writes into the shared checksums object rather than into a field of the builder.
         */
        public XrayEventBuilder sha1(String sha1) {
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

        /**
         * Both source fields come from one RepoPath, with the same "/" prefix as the main path.
         * For example, repo key "libs" and path "x/y.jar" give sourceRepoKey "libs" and sourcePath
         * "/x/y.jar".
         */
        public XrayEventBuilder sourceRepoPath(RepoPath sourcePath) {
            this.sourcePath = "/" + sourcePath.getPath();
            this.sourceRepoKey = sourcePath.getRepoKey();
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

        public XrayEventBuilder buildName(String buildName) {
            this.buildName = buildName;
            return this;
        }

        public XrayEventBuilder buildNumber(String buildNumber) {
            this.buildNumber = buildNumber;
            return this;
        }

        /**
         * Each call returns a new event, but all events from this builder share one checksums
         * object.
         */
        public XrayEvent build() {
            return new XrayEvent(this);
        }
    }
}
