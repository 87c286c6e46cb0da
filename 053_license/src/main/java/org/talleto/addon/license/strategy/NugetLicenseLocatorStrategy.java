/*
 * Finds the licenses of a NuGet package from the nuget.licenseUrl property stored on the artifact,
 * matching each URL by prefix against the URLs of the configured licenses. Each property value
 * gives one result entry, either the matched configured license or an unknown entry that keeps the
 * URL. A missing or empty property gives not-found, while a package that does not exist gives an
 * empty set.
 */
package org.talleto.addon.license.strategy;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License locator strategy for NuGet package
 *
 */
public class NugetLicenseLocatorStrategy implements LicenseLocatorStrategy {

    private static final Logger log = LoggerFactory.getLogger(MavenLicenseLocatorStrategy.class);

    private List<LicenseInfo> licenses;
    private RepositoryService repositoryService;
    private PropertiesService propertiesService;

    public NugetLicenseLocatorStrategy(List<LicenseInfo> licenses, RepositoryService repositoryService,
            PropertiesService propertiesService) {
        this.licenses = licenses;
        this.repositoryService = repositoryService;
        this.propertiesService = propertiesService;
    }

    @Override
    public
    @Nonnull
    Set<LicenseInfo> extractLicenses(RepoPath artifactPath) {
        Set<LicenseInfo> result = Sets.newHashSet();
        if (!repositoryService.exists(artifactPath)) {
            log.debug("Couldn't find Nuget package at '{}'", artifactPath);
            // A missing package returns an empty set here, not a not-found entry.
            return result;
        }

        Properties properties = propertiesService.getProperties(artifactPath);
        // The property may hold several values, and each one is matched separately.
        Set<String> urls = properties.get("nuget.licenseUrl");
        if (CollectionUtils.notNullOrEmpty(urls)) {
            for (String url : urls) {
                LicenseInfo licenseInfo = matchLicense(url);
                if (licenseInfo != null) {
                    result.add(licenseInfo);
                    continue;
                }
                // An unmatched URL is kept with the placeholder name Unknown, so the caller still
                // sees the URL.
                result.add(LicenseInfo.createUnknown("Unknown", url));
            }
        } else {
            log.debug("Found empty license value for property: 'nuget.licenseUrl' artifact: {}", artifactPath);
            result.add(LicenseInfo.createNotFound());
        }
        return result;
    }

    /**
     * A configured license may list several URLs separated by semicolons. It matches when the
     * trimmed package URL starts with any trimmed, non-blank entry, so a configured list A;B
     * matches a package URL of B/extra through B.
     */
    private LicenseInfo matchLicense(String url) {
        for (LicenseInfo licenseInfo : licenses) {
            String urls = licenseInfo.getUrl();
            // A null URL gives a one-slot array holding null, which the blank check skips, so that
            // license can never match.
            String[] urlArray = urls != null ? urls.split(";") : new String[1];
            for (String urlFromLicense : urlArray) {
                if (!StringUtils.isBlank(urlFromLicense) && url.trim().startsWith(urlFromLicense.trim())) {
                    return licenseInfo;
                }
            }
        }
        log.debug("No match found for license: {}", url);
        return null;
    }
}
