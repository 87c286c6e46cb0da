/*
 * Carries the context for indexing a single Composer package. The packages RepoPath is handed to
 * PackageWorkContext, while the package name and base URL are stored here and returned unchanged
 * by the interface accessors.
 */
package org.talleto.addon.composer.repomd;

import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.composer.context.ComposerPackageIndexWorkContext;

public class ComposerPackageIndexWorkContextImpl extends PackageWorkContext implements ComposerPackageIndexWorkContext {

    private String baseUrl;
    private String packageName;

    public ComposerPackageIndexWorkContextImpl(RepoPath packagesPath, String packageName, String baseUrl) {
        super(packagesPath);
        this.baseUrl = baseUrl;
        this.packageName = packageName;
    }

    @Override
    public String packageName() {
        return packageName;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }
}
