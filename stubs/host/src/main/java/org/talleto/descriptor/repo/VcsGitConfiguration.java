// Stand-in for the server core: the Git settings of a remote repository (which Git host it talks to).
package org.talleto.descriptor.repo;

import org.talleto.descriptor.repo.vcs.VcsGitProvider;

public class VcsGitConfiguration {

    private VcsGitProvider provider = VcsGitProvider.GITHUB;

    public VcsGitProvider getProvider() {
        return provider;
    }

    public void setProvider(VcsGitProvider provider) {
        this.provider = provider;
    }
}
