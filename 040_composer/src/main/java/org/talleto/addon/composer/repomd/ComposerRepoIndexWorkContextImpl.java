/*
 * Carries the context for indexing a whole Composer repository. The packages RepoPath goes to
 * PackageWorkContext, and the base URL is stored here and returned unchanged, with no package name
 * involved.
 */
package org.talleto.addon.composer.repomd;

import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.composer.context.ComposerRepoIndexWorkContext;

public class ComposerRepoIndexWorkContextImpl extends PackageWorkContext implements ComposerRepoIndexWorkContext {

    private String baseUrl;

    public ComposerRepoIndexWorkContextImpl(RepoPath packagesPath, String baseUrl) {
        super(packagesPath);
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }
}
