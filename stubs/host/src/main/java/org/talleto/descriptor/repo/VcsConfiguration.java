// Stand-in for the server core: the VCS settings of a remote repository.
package org.talleto.descriptor.repo;

import org.talleto.descriptor.repo.vcs.VcsType;

public class VcsConfiguration {
    private VcsType type = VcsType.GIT;

    private VcsGitConfiguration git = new VcsGitConfiguration();

    public VcsGitConfiguration getGit() {
        return git;
    }

    public void setGit(VcsGitConfiguration git) {
        this.git = git;
    }

    public VcsType getType() {
        return type;
    }

    public void setType(VcsType type) {
        this.type = type;
    }
}
