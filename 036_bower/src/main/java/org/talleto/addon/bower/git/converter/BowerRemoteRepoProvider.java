package org.talleto.addon.bower.git.converter;

import org.talleto.descriptor.repo.vcs.VcsGitProvider;

/**
 * This class supports converting Git repository urls to Artifactory remote repositories
 * ex: git1(git://git1.example)
 *      git2(http://git2.example)
 *      etc.
 */
public abstract class BowerRemoteRepoProvider {

    /**
     * ARTIFACTORY and CUSTOM share the generic Git converter. An enum value without a case throws
     * IllegalArgumentException, and a null provider fails in the switch with NullPointerException.
     */
    public static BowerRemoteRepoProvider create(VcsGitProvider provider) {
        switch (provider) {
            case GITHUB:
                return new BowerGithubRemoteRepoProvider();
            case BITBUCKET:
                return new BowerBitbucketRemoteRepoProvider();
            case ARTIFACTORY:
                return new BowerGitRemoteRepoProvider();
            case STASH:
                return new BowerStashRemoteRepoProvider();
            case CUSTOM:
                return new BowerGitRemoteRepoProvider();
            default:
                throw new IllegalArgumentException("Unknown Git repository provider");
        }
    }

    /**
     * Converts a Git url to an Artifactory remote repository url
     *
     * @param url Git url to translate
     * @return a supported Artifactory remote repository url, converted from the provided url.
     * If unable to convert, returns the url as is
     */
    public abstract String convertUrl(String url);
}
