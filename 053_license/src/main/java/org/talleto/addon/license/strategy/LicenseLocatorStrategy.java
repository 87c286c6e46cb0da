package org.talleto.addon.license.strategy;

import java.util.Set;

import javax.annotation.Nonnull;

import org.talleto.api.license.LicenseInfo;
import org.talleto.repo.RepoPath;

/**
 * Finds information about the license of an artifact.
 */
public interface LicenseLocatorStrategy {
    /**
     * Finds information about the license of an artifact.
     *
     * @return Set of found license infos.
     */
    @Nonnull
    Set<LicenseInfo> extractLicenses(RepoPath artifact);
}
