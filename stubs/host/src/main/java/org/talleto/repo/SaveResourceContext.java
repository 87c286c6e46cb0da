// Stand-in for the server core: what to store (the resource naming the path, the content).
package org.talleto.repo;

import java.io.InputStream;

import org.talleto.fs.RepoResource;

public class SaveResourceContext {

    private final RepoResource repoResource;
    private final InputStream inputStream;

    private SaveResourceContext(RepoResource repoResource, InputStream inputStream) {
        this.repoResource = repoResource;
        this.inputStream = inputStream;
    }

    public RepoResource getRepoResource() {
        return repoResource;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public static class Builder {
        private final RepoResource repoResource;
        private final InputStream inputStream;

        public Builder(RepoResource repoResource, InputStream inputStream) {
            this.repoResource = repoResource;
            this.inputStream = inputStream;
        }

        public SaveResourceContext build() {
            return new SaveResourceContext(repoResource, inputStream);
        }
    }
}
