// Stand-in for the maker's build-info library: builds a PatternArtifact; the last-modified date is written in the build-info time format.
package org.jalrenor.build.api.builder.dependency;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.dependency.PatternArtifact;

public class PatternArtifactBuilder {

    private String uri;
    private long size;
    private String lastModified;
    private String sha1;
    private String artifactoryUrl;

    public PatternArtifactBuilder uri(String uri) {
        this.uri = uri;
        return this;
    }

    public PatternArtifactBuilder size(long size) {
        this.size = size;
        return this;
    }

    public PatternArtifactBuilder lastModifiedDate(Date lastModified) {
        if (lastModified == null) {
            throw new IllegalArgumentException("Cannot build a pattern artifact with a null last modified date.");
        }
        this.lastModified = new SimpleDateFormat(Build.STARTED_FORMAT).format(lastModified);
        return this;
    }

    public PatternArtifactBuilder sha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    public PatternArtifactBuilder artifactoryUrl(String artifactoryUrl) {
        this.artifactoryUrl = artifactoryUrl;
        return this;
    }

    public PatternArtifact build() {
        if (uri == null || uri.isEmpty()) {
            throw new IllegalArgumentException("Cannot build a pattern artifact without a URI.");
        }
        return new PatternArtifact(uri, size, lastModified, sha1, artifactoryUrl);
    }
}
