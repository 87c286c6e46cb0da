/*
 * Finds the license of an npm package by reading its metadata through the npm add-on and matching
 * the one license string in it against the configured licenses. The package must exist in the
 * repository and its metadata must be readable. The result always holds exactly one entry: the
 * first configured license that accepts the string, or not-found.
 */
package org.talleto.addon.license.strategy;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.npm.NpmAddon;
import org.talleto.addon.npm.NpmMetadataInfo;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.repo.RepositoryService;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strategy for locating licenses of npm package artifacts
 */
public class NpmLicenseLocatorStrategy implements LicenseLocatorStrategy {

    private static final Logger log = LoggerFactory.getLogger(MavenLicenseLocatorStrategy.class);

    private List<LicenseInfo> licenses;
    private RepositoryService repositoryService;

    public NpmLicenseLocatorStrategy(List<LicenseInfo> licenses, RepositoryService repositoryService) {
        this.licenses = licenses;
        this.repositoryService = repositoryService;
    }

    @Override
    public
    @Nonnull
    Set<LicenseInfo> extractLicenses(RepoPath artifactPath) {
        Set<LicenseInfo> result = Sets.newHashSet();
        if (!repositoryService.exists(artifactPath)) {
            log.debug("Couldn't find npm package at '{}'", artifactPath);
            result.add(LicenseInfo.createNotFound());
            return result;
        }

        // The npm add-on is looked up from the application context on each call rather than held
        // as a field.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        NpmAddon npmAddon = addonsManager.addonByType(NpmAddon.class);
        NpmMetadataInfo npmMetaDataInfo = npmAddon.getNpmMetaDataInfo(artifactPath);
        // Metadata that cannot be extracted gives not-found instead of an exception.
        if (npmMetaDataInfo == null) {
            log.debug("Couldn't extract npm package info at '{}'", artifactPath);
            result.add(LicenseInfo.createNotFound());
            return result;
        }

        LicenseInfo matchedLicense = matchLicense(npmMetaDataInfo.getNpmInfo().getLicense());
        if (matchedLicense != null) {
            result.add(matchedLicense);
        } else {
            // Unlike an unreadable package, an unmatched license string also reports not-found,
            // not an unknown entry with the raw value.
            result.add(LicenseInfo.createNotFound());
        }
        return result;
    }

    /**
     * Returns the first configured license, in list order, whose matchesLicense accepts the
     * string, or null when none does.
     */
    private LicenseInfo matchLicense(String license) {
        for (LicenseInfo licenseInfo : licenses) {
            if (licenseInfo.matchesLicense(license)) {
                return licenseInfo;
            }
        }
        log.debug("No match found for license: {}", license);
        return null;
    }
}
