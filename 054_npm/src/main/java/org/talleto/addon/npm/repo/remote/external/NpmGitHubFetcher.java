/*
 * Fetches an npm dependency written as GitHub shorthand, such as "a/b#v1" or "github:a/b". It
 * downloads a tar.gz archive of the named ref from github.com into the "_external/" folder of the
 * configured remote repository. All fields come from the factory's GITHUB_PATTERN groups in the
 * constructor.
 */
package org.talleto.addon.npm.repo.remote.external;

import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.archive.ArchiveType;

public class NpmGitHubFetcher extends NpmRemoteFetcher {

    String dependencyUrl;
    String userOrg;
    String gitRepo;
    String version;

    public NpmGitHubFetcher(VirtualRepoDescriptor virtualRepoDescriptor, Matcher githubMatcher) {
        super(virtualRepoDescriptor);
        this.dependencyUrl = githubMatcher.group(0);
        this.userOrg = githubMatcher.group(2);
        this.gitRepo = githubMatcher.group(3);
        this.version = githubMatcher.group(4);
        // No fragment after '#' means the master branch, so "a/b" is stored as
        // "_external/a-b-master.tar.gz".
        if (StringUtils.isBlank(version)) {
            version = "master";
        }
    }

    @Override
    public RepoPath getRepoPath() {
        return RepoPathFactory.create(remoteRepoKey(), "_external/" + userOrg + "-" + gitRepo + "-" + version + ".tar.gz");
    }

    @Override
    protected String getAlternativeRemoteDownloadUrl() {
        VcsGitConfiguration gitConfig = new VcsGitConfiguration();
        String downloadUrl = gitConfig.buildRepositoryDownloadUrl(userOrg, gitRepo, version, ArchiveType.TARGZ.value());
        return "https://github.com/" + PathUtils.trimLeadingSlashes(downloadUrl);
    }

    @Override
    protected String getDependencyUrl() {
        // The whole matched text is prefixed, so the include patterns and the stored externalUrl
        // property both see a github.com URL.
        return "https://github.com/" + dependencyUrl;
    }
}
