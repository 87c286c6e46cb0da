/*
 * Fetches an npm dependency given as a git URL by turning it into a tarball download from GitHub's
 * API or a Bitbucket archive URL, stored under "_external/" in the configured remote repository.
 * The constructor parses the matcher groups and strips a trailing ".git". For "semver:" ranges on
 * GitHub or Bitbucket, it looks up the remote tags through VcsRemoteHandler and NpmSemverUtils to
 * pick a concrete tag and commit. getAlternativeRemoteDownloadUrl then builds the URL from version
 * or commitId, and it returns an empty string when the host is unknown or no semver tag was
 * resolved.
 */
package org.talleto.addon.npm.repo.remote.external;

import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.descriptor.repo.vcs.VcsGitProvider;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmGitFetcher extends NpmRemoteFetcher {
    private static final Logger log = LoggerFactory.getLogger(NpmGitFetcher.class);
    private static final String GITHUB_HOST = "github.com";
    private static final String BITBUCKET_HOST = "bitbucket.org";
    /**
     * These fields are package-private and filled only by the constructor. version is later
     * rewritten to the resolved tag name, or to "master" when blank.
     */
    String dependencyUrl;
    String host;
    String userOrg;
    String gitRepo;
    String version;
    String commitId;
    /**
     * True when the fragment after '#' starts with "semver:". It decides whether the download uses
     * the resolved commitId or the version text.
     */
    private boolean isSemverRequest;
    private SemverUtils semverUtils;

    public NpmGitFetcher(VirtualRepoDescriptor virtualRepoDescriptor, Matcher gitMatcher) {
        super(virtualRepoDescriptor);
        this.dependencyUrl = gitMatcher.group(0);
        this.host = gitMatcher.group(2);
        this.userOrg = gitMatcher.group(3);
        String repo = gitMatcher.group(4);
        if (StringUtils.endsWith(repo, ".git")) {
            this.gitRepo = StringUtils.substringBeforeLast(repo, ".git");
        } else {
            this.gitRepo = repo;
        }
        this.version = gitMatcher.group(5);
        isSemverRequest = StringUtils.startsWith(version, "semver:");
        semverUtils = new NpmSemverUtils();
        // Must run last. It reads host, userOrg, gitRepo, version and semverUtils, plus the
        // inherited externalDependencies field, which the super constructor has already set.
        setVersionAndCommitId();
    }

    @Override
    public RepoPath getRepoPath() {
        return RepoPathFactory.create(remoteRepoKey(), "_external/" + userOrg + "-" + gitRepo + "-" + version + ".tar.gz");
    }

    @Override
    protected String getAlternativeRemoteDownloadUrl() {
        // A semver request whose tag lookup did not run or found nothing leaves commitId null, so
        // no alternative URL is given.
        if (isSemverRequest && commitId == null) {
            return "";
        }
        if (StringUtils.equals(host, GITHUB_HOST)) {
            if (isSemverRequest) {
                return "https://api.github.com/repos/" + userOrg + "/" + gitRepo + "/tarball/" + commitId;
            }
            return "https://api.github.com/repos/" + userOrg + "/" + gitRepo + "/tarball/" + version;
        } else if (StringUtils.equals(host, BITBUCKET_HOST)) {
            VcsGitConfiguration gitConfig = new VcsGitConfiguration();
            gitConfig.setProvider(VcsGitProvider.BITBUCKET);
            String downloadUrl;
            if (isSemverRequest) {
                downloadUrl = gitConfig.buildRepositoryDownloadUrl(userOrg, gitRepo,
                        commitId, ArchiveType.TARGZ.value());
            } else {
                downloadUrl = gitConfig.buildRepositoryDownloadUrl(userOrg, gitRepo,
                        version, ArchiveType.TARGZ.value());
            }

            // Leading slashes are trimmed from the built path before the Bitbucket host is
            // prefixed.
            return "https://bitbucket.org/" + PathUtils.trimLeadingSlashes(downloadUrl);
        } else if (log.isErrorEnabled()) {
            log.error("Unable to determine download URL for host '{}', repo '{}'", host,
                    String.format("%s/%s#%s", userOrg, gitRepo, version));
        }
        return "";
    }

    @Override
    protected String getDependencyUrl() {
        return dependencyUrl;
    }

    private void setVersionAndCommitId() {
        if (isSemverRequest) {
            version = StringUtils.substringAfter(version, "semver:");
            // These checks repeat the preconditions of fetch(). The remote lookup, and
            // remoteRepoKey() with its non-null remote repo, therefore run only when a download
            // could happen; otherwise commitId stays null.
            if ((StringUtils.equals(host, GITHUB_HOST) || StringUtils.equals(host, BITBUCKET_HOST))
                    && externalDependencies != null && externalDependencies.isEnabled()
                    && externalDependencies.getRemoteRepo() != null) {

                VcsRemoteHandler vcsRemoteHandler = ContextHelper.get().beanForType(VcsRemoteHandler.class);
                // This runs from the constructor, so building a fetcher for a semver request
                // already makes a remote ref lookup when the settings let fetch download.
                GitRefs refs = vcsRemoteHandler.fetchGitRefs(remoteRepoKey(), null, userOrg, gitRepo, getProvider(), getAlterantiveUrl());

                // Returns the highest tag whose version satisfies the range, or null when no tag
                // does or a tag fails to parse.
                GitRef resultedRef = semverUtils.getVersionFromSemver(refs, version);
                if (resultedRef == null) {
                    log.warn("No matching version found for: {}", dependencyUrl);
                    // Leaves version as the range with "semver:" removed and commitId null, which
                    // makes getAlternativeRemoteDownloadUrl return an empty string.
                    return;
                }
                version = resultedRef.name;
                commitId = resultedRef.commitId;
            }
        } else {
            if (StringUtils.isBlank(version)) {
                version = "master";
            }
            // the commit id is only resolved for semver requests
            commitId = "";
        }
    }

    /**
     * Gives null for other hosts, but setVersionAndCommitId only calls it for GitHub or Bitbucket.
     */
    private String getAlterantiveUrl() {
        if (host.equals(GITHUB_HOST)) {
            return "https://github.com/";
        } else if (host.equals(BITBUCKET_HOST)) {
            return "https://bitbucket.org/";
        }
        return null;
    }

    /**
     * Any host other than GitHub maps to BITBUCKET. The only caller reaches this line with one of
     * the two known hosts.
     */
    private VcsGitProvider getProvider() {
        if (host.equals(GITHUB_HOST)) {
            return VcsGitProvider.GITHUB;
        }
        return VcsGitProvider.BITBUCKET;
    }
}
