/*
 * Gives the Chef library its cookbook provider, a temporary directory and a way to record a
 * cookbook's license on a repository path. setLicenseOnPath resolves the license text against the
 * licenses known to the licenses add-on and, on a match, stores a one-license set on the path.
 * Blank text or no match leaves the path untouched. The add-on and home lookups go through static
 * context accessors on each call.
 */
package org.talleto.addon.chef.repo;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.addon.license.LicensesAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.license.LicensesInfo;
import org.talleto.common.ArtifactoryHome;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.repomd.chef.ChefCookbooksProvider;
import org.jalrenor.repomd.chef.ChefWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChefPackageWorkContext extends PackageWorkContext implements ChefWorkContext {
    private static final Logger log = LoggerFactory.getLogger(ChefPackageWorkContext.class);

    private final ChefCookbooksProvider cookbooksProvider;

    public ChefPackageWorkContext(RepoPath repoPath, ChefCookbooksProvider cookbooksProvider) {
        super(repoPath);
        this.cookbooksProvider = cookbooksProvider;
    }

    /**
     * path is resolved against the repository key of this context's repoPath, so a path in another
     * repository cannot be given.
     */
    public void setLicenseOnPath(String path, String license) {
        if (StringUtils.isNotBlank(license)) {
            RepoPath cookbookPath = RepoPathFactory.create(repoPath.getRepoKey(), path);
            LicenseInfo licenseInfo = matchLicense(license);
            if (licenseInfo != null) {
                Set<LicenseInfo> licenses = Collections.singleton(licenseInfo);
                ContextHelper.get().beanForType(AddonsManager.class)
                        .addonByType(LicensesAddon.class).setLicensePropsOnPath(cookbookPath, licenses);
            }
        }
    }

    @Override
    public ChefCookbooksProvider getCookbooksProvider() {
        return cookbooksProvider;
    }

    public Path getTempDirectory() {
        return ArtifactoryHome.get().getTempWorkDir().toPath();
    }

    /**
     * Returns the first license, in the order getLicenses yields them, whose matchesLicense
     * accepts the text. If the licenses info is null or nothing matches, it logs at debug level
     * and returns null.
     */
    private LicenseInfo matchLicense(String license) {
        LicensesInfo licenses = ContextHelper.get().beanForType(AddonsManager.class)
                .addonByType(LicensesAddon.class).getArtifactsLicensesInfo();
        if (licenses != null) {
            for (LicenseInfo licenseInfo : licenses.getLicenses()) {
                if (licenseInfo.matchesLicense(license)) {
                    return licenseInfo;
                }
            }
        }
        log.debug("No match found for license: {}", license);
        return null;
    }
}
