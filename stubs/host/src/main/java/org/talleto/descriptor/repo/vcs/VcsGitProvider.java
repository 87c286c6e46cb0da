// Stand-in for the server core: the Git hosts a remote repository can talk to, with the paths (relative to the
// repository URL) of their refs, archives, single files and releases. {0} is the user or organisation, {1} the
// repository, then {2} the ref and {3} the archive extension (archives), {2} the file path and {3} the ref (files),
// {2} the release and {3} "tarball" or "zipball" (releases).
package org.talleto.descriptor.repo.vcs;

import java.util.Collections;
import java.util.Map;

public enum VcsGitProvider {
    GITHUB("GitHub", "", "{0}/{1}/archive/{2}.{3}", "{0}/{1}/raw/{3}/{2}", "{0}/{1}/{3}/{2}"),
    BITBUCKET("BitBucket", "", "{0}/{1}/get/{2}.{3}", "{0}/{1}/raw/{3}/{2}", null),
    OLDSTASH("Stash / Private BitBucket (Prior to version 5.0)", "scm/",
            "plugins/servlet/archive/projects/{0}/repos/{1}?at={2}&format={3}", "projects/{0}/repos/{1}/raw/{2}?at={3}",
            null),
    STASH("BitBucket Server", "scm/", "rest/api/1.0/projects/{0}/repos/{1}/archive?at={2}&format={3}",
            "projects/{0}/repos/{1}/raw/{2}?at={3}", null),
    ARTIFACTORY("Remote Repository", "", "{0}/{1}/{2}?ext={3}", "{0}/{1}/{3}!{2}", null),
    CUSTOM("Custom", "", null, null, null);

    private final String prettyText;
    private final String refsPrefix;
    private final String repositoryDownloadUrl;
    private final String resourceDownloadUrl;
    private final String releaseDownloadUrl;

    VcsGitProvider(String prettyText, String refsPrefix, String repositoryDownloadUrl, String resourceDownloadUrl,
            String releaseDownloadUrl) {
        this.prettyText = prettyText;
        this.refsPrefix = refsPrefix;
        this.repositoryDownloadUrl = repositoryDownloadUrl;
        this.resourceDownloadUrl = resourceDownloadUrl;
        this.releaseDownloadUrl = releaseDownloadUrl;
    }

    public String getPrettyText() {
        return prettyText;
    }

    /**
     * Put before "{org}/{repo}.git/info/refs".
     */
    public String getRefsPrefix() {
        return refsPrefix;
    }

    public String getRepositoryDownloadUrl() {
        return repositoryDownloadUrl;
    }

    public String getResourceDownloadUrl() {
        return resourceDownloadUrl;
    }

    public String getReleaseDownloadUrl() {
        return releaseDownloadUrl;
    }

    /**
     * Headers the host needs on every download; none of them needs any.
     */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }
}
