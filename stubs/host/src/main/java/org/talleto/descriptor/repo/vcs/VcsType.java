// Stand-in for the server core: the version control system a VCS remote repository proxies.
package org.talleto.descriptor.repo.vcs;

public enum VcsType {
    GIT
}
