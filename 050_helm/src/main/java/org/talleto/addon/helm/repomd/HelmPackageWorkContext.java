/*
 * Holds a repository path, through the inherited work context, and an optional base URL that the
 * generated getter exposes to Helm metadata code.
 */
package org.talleto.addon.helm.repomd;

import lombok.Getter;

import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.helm.HelmWorkContext;

public class HelmPackageWorkContext extends PackageWorkContext implements HelmWorkContext {
    @Getter
    private final String baseUrl;

    public HelmPackageWorkContext(RepoPath repoPath) {
        super(repoPath);
        // The single-argument form leaves the base URL null.
        baseUrl = null;
    }

    public HelmPackageWorkContext(RepoPath repoPath, String baseUrl) {
        super(repoPath);
        this.baseUrl=baseUrl;
    }
}
