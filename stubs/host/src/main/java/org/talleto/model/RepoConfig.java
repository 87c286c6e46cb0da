// Stand-in for the server core: a repository's configuration as it is created, updated or deleted.
package org.talleto.model;

import java.util.ArrayList;
import java.util.List;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;

public class RepoConfig {

    private final String key;
    private final RepoDetailsType repoType;
    private final RepoType packageType;
    /**
     * A remote's URL.
     */
    private String url;
    /**
     * A virtual's repositories, by key.
     */
    private final List<String> repositories = new ArrayList<>();

    public RepoConfig(String key, RepoDetailsType repoType, RepoType packageType) {
        this.key = key;
        this.repoType = repoType;
        this.packageType = packageType;
    }

    public String getKey() {
        return key;
    }

    public RepoDetailsType getRepoType() {
        return repoType;
    }

    public RepoType getPackageType() {
        return packageType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getRepositories() {
        return repositories;
    }
}
