// Stand-in for the server core: the VCS settings of a remote repository.
package org.talleto.descriptor.repo;

public class VcsConfiguration {

    private VcsGitConfiguration git = new VcsGitConfiguration();

    public VcsGitConfiguration getGit() {
        return git;
    }

    public void setGit(VcsGitConfiguration git) {
        this.git = git;
    }
}
