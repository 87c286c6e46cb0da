// Stand-in for the server core: the Git hosts a remote repository can talk to.
package org.talleto.descriptor.repo.vcs;

public enum VcsGitProvider {
    GITHUB, BITBUCKET, OLDSTASH, STASH, ARTIFACTORY, CUSTOM
}
