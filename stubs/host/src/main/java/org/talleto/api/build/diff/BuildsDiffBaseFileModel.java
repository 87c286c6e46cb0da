// Stand-in for the server core: a file (artifact or dependency) in the diff of two builds.
package org.talleto.api.build.diff;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.talleto.repo.RepoPath;

public class BuildsDiffBaseFileModel implements Serializable {

    private String name;
    private String diffName;
    private String type;
    private String sha1;
    private String md5;
    private BuildsDiffStatus status;
    private RepoPath repoPath;
    private String uri;

    /**
     * The name (an artifact's) or id (a dependency's) in the build.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name in the build compared with, where it has it.
     */
    public String getDiffName() {
        return diffName;
    }

    public void setDiffName(String diffName) {
        this.diffName = diffName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public BuildsDiffStatus getStatus() {
        return status;
    }

    public void setStatus(BuildsDiffStatus status) {
        this.status = status;
    }

    /**
     * The stored file, where one is found.
     */
    @JsonIgnore
    public RepoPath getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
