/*
 * Connects repository paths and builds to an external component-compliance service. Path-level
 * queries read license and vulnerability values stored as properties on a path. If both are
 * missing, they force a remote lookup and read the properties again. Build-level checks turn the
 * build's artifacts into request infos, merge them with the application's state, filter them by
 * scope, update the remote application, merge again with pruning and then send a report. Lookup
 * results are also mapped into display models that carry links. The property, connection and
 * coordinate operations are passed straight to injected helpers, which hold all shared state.
 */
package org.talleto.addon.blackduck;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.addon.blackduck.service.BlackDuckApplicationService;
import org.talleto.addon.blackduck.service.BlackDuckService;
import org.talleto.addon.blackduck.service.impl.BlackDuckComponentCoordinatesService;
import org.talleto.addon.blackduck.service.impl.BlackDuckConnectionProvider;
import org.talleto.addon.blackduck.service.impl.BlackDuckPropertiesHelper;
import org.talleto.addon.blackduck.service.impl.BlackDuckReportHelper;
import org.talleto.addon.blackduck.service.impl.BlackDuckRequestInfo;
import org.talleto.addon.blackduck.service.impl.BlackDuckRequestInfoBuilders;
import org.talleto.addon.blackduck.service.impl.BlackDuckUpdateResult;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.governance.BlackDuckApplicationInfo;
import org.talleto.api.governance.GovernanceRequestInfo;
import org.talleto.api.governance.GovernanceUpdateResult;
import org.talleto.api.rest.compliance.FileComplianceInfo;
import org.talleto.descriptor.external.BlackDuckSettingsDescriptor;
import org.talleto.descriptor.external.ExternalProvidersDescriptor;
import org.talleto.repo.RepoPath;
import org.jalrenor.build.api.BlackDuckProperties;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Governance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-call state of its own; every field is an injected collaborator, so calls share only
 * what those collaborators keep.
 */
public class BlackDuckAddonImpl implements BlackDuckAddon {

    private static final Logger log = LoggerFactory.getLogger(BlackDuckAddonImpl.class);

    @Autowired
    private BlackDuckService blackDuckService;

    @Autowired
    private BlackDuckPropertiesHelper blackDuckPropertiesHelper;

    @Autowired
    private BlackDuckApplicationService blackDuckApplicationService;

    @Autowired
    private BlackDuckRequestInfoBuilders blackDuckRequestInfoBuilders;

    @Autowired
    private BlackDuckReportHelper blackDuckReportHelper;

    @Autowired
    private BlackDuckConnectionProvider blackDuckConnectionProvider;

    @Autowired
    private BlackDuckComponentCoordinatesService blackDuckCoordinatesService;

    @Autowired
    private AddonsManager addonsManager;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public Set<String> getPathLicensesFromProperties(RepoPath repoPath) {
        return blackDuckPropertiesHelper.getLicensesFromMetadata(repoPath);
    }

    @Override
    public FileComplianceInfo getExternalInfoFromMetadata(RepoPath repoPath) {

        try {
            // Both sets come from properties already stored on the path, so the common case needs
            // no remote call.
            Set<String> licenses = blackDuckPropertiesHelper.getLicensesFromMetadata(repoPath);
            Set<String> vulnerabilities = blackDuckPropertiesHelper.getVulnerabilitiesFromMetadata(repoPath);

            // The forced query runs only when both sets are empty. For example, licenses {"MIT"}
            // with no vulnerabilities skips it and returns one license and an empty vulnerability
            // list. The lookup's return value is ignored, and the code relies on the lookup
            // leaving its results in the path properties that are read again below.
            if (CollectionUtils.isEmpty(licenses) && CollectionUtils.isEmpty(vulnerabilities)) {
                // no data calculated for this file, so query BlackDuck regardless and read the metadata again
                log.debug("forcing query file compliance info for " + repoPath.toPath());
                blackDuckService.getExternalComponentInfo(repoPath);

                licenses = blackDuckPropertiesHelper.getLicensesFromMetadata(repoPath);
                vulnerabilities = blackDuckPropertiesHelper.getVulnerabilitiesFromMetadata(repoPath);

                // Null, not an empty object, means nothing is known even after the remote query,
                // so callers must handle null.
                if (CollectionUtils.isEmpty(licenses) && CollectionUtils.isEmpty(vulnerabilities)) {
                    log.debug("no file compliance info found after forcing query for " + repoPath.toPath());
                    return null;
                }
            }

            // Each license gets a pair even when its link cannot be built, because getLicenseUrl
            // falls back to an empty string.
            FileComplianceInfo fileComplianceInfo = new FileComplianceInfo();
            fileComplianceInfo.licenses = new ArrayList<>();
            for (String license : licenses) {
                fileComplianceInfo.licenses.add(FileComplianceInfo.NameUrlPair.of(license, getLicenseUrl(license)));
            }

            fileComplianceInfo.vulnerabilities = new ArrayList<>();
            // Vulnerability links are built by a static call that needs no connection and throws
            // no checked exception.
            for (String vulnerability : vulnerabilities) {
                fileComplianceInfo.vulnerabilities.add(
                        FileComplianceInfo.NameUrlPair.of(vulnerability, getVulnerabilityUrl(vulnerability)));
            }
            return fileComplianceInfo;
        } catch (Exception e) {
            // Any failure above, including one from the forced remote query, reaches the caller
            // wrapped in an unchecked exception.
            throw new RuntimeException("Could not get compliance info for " + repoPath.toPath(), e);
        }
    }

    @Override
    public void performBlackDuckOnBuildArtifacts(Build build) {

        // A build without governance data or with runChecks off is skipped quietly at debug level.
        // A disabled integration is skipped with a warning.
        Governance governance = build.getGovernance();
        BlackDuckProperties blackDuckProperties = governance != null ? governance.getBlackDuckProperties() : null;
        if (blackDuckProperties == null || !blackDuckProperties.isRunChecks()) {
            log.debug("Code Center compliance checks would not perform because governance properties are not sufficient");
            return;
        }

        if (!isEnableIntegration()) {
            log.warn("Code Center compliance check after build would not perform " +
                    "because the integration is disabled in Artifactory.");
            return;
        }

        String appName = blackDuckProperties.getAppName();
        String appVersion = blackDuckProperties.getAppVersion();
        // Used only to name the application in the error log below.
        String appKey = appName + ":" + appVersion;
        boolean includePublishedArtifacts = blackDuckProperties.isIncludePublishedArtifacts();
        // Scopes are split on commas or single spaces, trimmed, and emptied of blanks; "compile,
        // runtime" splits into "compile", "" and "runtime" and becomes {"compile", "runtime"}. A
        // blank setting yields null, which is passed to both filter calls.
        Set<String> selectedScopes = StringUtils.isNotBlank(blackDuckProperties.getScopes()) ?
                Sets.newHashSet(Splitter.on(Pattern.compile(",| "))
                        .omitEmptyStrings().trimResults()
                        .split(blackDuckProperties.getScopes())) :
                null;
        log.info("Start performing Code Center compliance check after build {}#{}", build.getName(), build.getNumber());
        try {
            // Built once from the build and reused by both merges, so the second merge starts from
            // the same artifacts as the first.
            Collection<BlackDuckRequestInfo> buildRequests = blackDuckRequestInfoBuilders.buildRequestInfos(build);

            // The merged list is filtered after each merge, so scope selection and the
            // published-artifacts flag apply to both passes.
            List<BlackDuckRequestInfo> mergedRequests =
                    blackDuckApplicationService.buildMergedRequestInfos(appName, appVersion, buildRequests, false);
            mergedRequests = blackDuckRequestInfoBuilders.filter(mergedRequests, selectedScopes,
                    includePublishedArtifacts);
            // first pass to change/update app version, no pruning
            List<BlackDuckUpdateResult> results =
                    blackDuckApplicationService.updateRequests(build, mergedRequests);
            // re-merge after the update, this time pruned
            mergedRequests =
                    blackDuckApplicationService.buildMergedRequestInfos(appName, appVersion, buildRequests, true);
            // This pass must come after updateRequests so the pruned list reflects the application
            // after the update; the report gets the first pass's update results together with this
            // list.
            mergedRequests = blackDuckRequestInfoBuilders.filter(mergedRequests, selectedScopes,
                    includePublishedArtifacts);
            // now we can send the report.
            blackDuckReportHelper.sendReportIfNeeded(build, results, mergedRequests);
        } catch (ComponentProviderException e) {
            // Only ComponentProviderException is caught here, and it leads to an error report
            // instead of the normal one; other exceptions reach the caller.
            log.error("Error updating Black Duck application " + appKey, e);
            blackDuckReportHelper.sendErrorReport(build, e);
        }
    }

    @Override
    public void testConnection(BlackDuckSettingsDescriptor blackDuckSettingsDescriptor) throws Exception {
        blackDuckConnectionProvider.testConnection(blackDuckSettingsDescriptor);
    }

    @Override
    public ExternalComponentInfo getBlackduckInfo(RepoPath repoPath) {
        // Stays null when the service finds no component or throws ComponentProviderException,
        // which is logged only at debug level.
        ExternalComponentInfo externalComponent = null;
        try {
            org.talleto.addon.blackduck.generic.model.ExternalComponentInfo exCoInfo =
                    blackDuckService.getExternalComponentInfo(repoPath);
            if (exCoInfo != null) {
                externalComponent = new ExternalComponentInfo();
                // The three helpers each fill a separate part of the display model from the same
                // lookup result.
                updateBlackDuckVulnerabilities(externalComponent, exCoInfo);
                updateLicenses(externalComponent, exCoInfo);
                updateBlackDuckInfo(externalComponent, exCoInfo);
            }
        } catch (ComponentProviderException e) {
            log.debug(e.toString());
        }
        return externalComponent;
    }

    @Override
    public boolean queryCodeCenterForPath(RepoPath path) {
        try {
            // True exactly when the lookup returns a component; a ComponentProviderException is
            // logged as a warning and counts as not found.
            if (blackDuckService.getExternalComponentInfo(path) != null) {
                return true;
            }
            return false;
        } catch (ComponentProviderException e) {
            log.warn(e.toString());
            return false;
        }
    }

    /**
     * Yields an empty list, never null, when the lookup has no licenses. A license whose link
     * cannot be built is logged and kept with a null link.
     */
    private void updateLicenses(ExternalComponentInfo externalComponent,
            org.talleto.addon.blackduck.generic.model.ExternalComponentInfo exCoInfo) {
        List<LicensePair> licensePairs = new ArrayList<>();
        if (exCoInfo.getLicenses() != null && !exCoInfo.getLicenses().isEmpty()) {
            exCoInfo.getLicenses().forEach(licenseName -> {
                String licenseLink = null;
                try {
                    licenseLink = blackDuckConnectionProvider.buildLicenseLink(licenseName);
                } catch (ComponentProviderException e) {
                    log.error(e.toString());
                }
                licensePairs.add(new LicensePair(licenseName, licenseLink));
            });
        }
        externalComponent.setLicense(licensePairs);
    }

    @Override
    public String getComponentExternalIdFromProperty(RepoPath repoPath) {
        return blackDuckPropertiesHelper.getComponentExternalIdFromProperty(repoPath);
    }

    @Override
    public String getComponentIdFromProperty(RepoPath repoPath) {
        return blackDuckPropertiesHelper.getComponentIdFromProperty(repoPath);
    }

    @Override
    public void clearComponentIdProperty(RepoPath repoPath) {
        blackDuckPropertiesHelper.clearComponentIdProperty(repoPath);
    }

    @Override
    public void setComponentExternalIdProperty(RepoPath repoPath, String updatedComponentId) {
        blackDuckPropertiesHelper.setComponentExternalIdProperty(repoPath, updatedComponentId);
    }

    @Override
    public boolean isEnableIntegration() {
        // The configuration service is fetched from the application context on every call, so a
        // change to the central settings applies at once.
        CentralConfigService centralConfigService =
                ContextHelper.get().beanForType(CentralConfigService.class);
        ExternalProvidersDescriptor externalProvidersDescriptor =
                centralConfigService.getDescriptor()
                        .getExternalProvidersDescriptor();
        if (externalProvidersDescriptor != null) {
            BlackDuckSettingsDescriptor blackDuckSettingsDescriptor =
                    externalProvidersDescriptor.getBlackDuckSettingsDescriptor();
            if (blackDuckSettingsDescriptor != null) {
                return blackDuckSettingsDescriptor.isEnableIntegration();
            }
        }
        // A missing external-providers section or missing settings descriptor counts as disabled.
        return false;
    }

    @Override
    public Collection<GovernanceRequestInfo> getGovernanceRequestInfos(Build build, String appName, String appVersion,
            Set<String> scopes) {
        return blackDuckRequestInfoBuilders.fetchBuildGovernanceInfo(build, appName, appVersion, scopes);
    }

    @Override
    public BlackDuckApplicationInfo blackDuckApplicationInfo(String appInfo, String versionInfo) {
        // On ComponentProviderException this empty object is returned with no fields set, so
        // callers get a non-null value either way.
        BlackDuckApplicationInfo blackDuckApplicationInfo = new BlackDuckApplicationInfo();
        org.talleto.addon.blackduck.service.impl.BlackDuckApplicationInfo applicationInfo;
        try {
            applicationInfo = blackDuckApplicationService.getApplicationInfo(appInfo, versionInfo);
            blackDuckApplicationInfo = new BlackDuckApplicationInfo();
            blackDuckApplicationInfo.setDescription(applicationInfo.getDescription());
            blackDuckApplicationInfo.setName(applicationInfo.getName());
            blackDuckApplicationInfo.setApprovalStatus(applicationInfo.getApprovalStatus());
            blackDuckApplicationInfo.setApplicationId(applicationInfo.getApplicationId());
            blackDuckApplicationInfo.setLink(applicationInfo.getLink());
            blackDuckApplicationInfo.setOwner(applicationInfo.getOwner());
        } catch (ComponentProviderException e) {
            log.error(e.toString());
        }
        return blackDuckApplicationInfo;
    }

    private void updateBlackDuckInfo(ExternalComponentInfo externalComponent,
            org.talleto.addon.blackduck.generic.model.ExternalComponentInfo exCoInfo) {
        String name = exCoInfo.getName();
        String version = exCoInfo.getVersion();
        // A null component id is shown as "Not found in catalog", and the other fields are copied
        // as they are.
        BlackduckInfo blackduckInfo = new BlackduckInfo(name, version,
                exCoInfo.getComponentId() != null ? exCoInfo.getComponentId() : "Not found in catalog",
                exCoInfo.getKbComponentId(), exCoInfo.getKbReleaseId(),
                exCoInfo.getHomepage(), exCoInfo.getDescription(), exCoInfo.isCatalogComponent());
        externalComponent.setInfo(blackduckInfo);
        // The component link needs both name and version; if either is null, it is left unset.
        if (name != null && version != null) {
            String componentLink = blackDuckConnectionProvider.buildComponentLink(name, version);
            blackduckInfo.setComponentLink(componentLink);
        }
    }

    private void updateBlackDuckVulnerabilities(ExternalComponentInfo externalComponent,
            org.talleto.addon.blackduck.generic.model.ExternalComponentInfo externalComponentInfo) {
        List<BlackDuckVulnerabilities> blackDuckVulnerabilities = new ArrayList<>();

        List<ExternalComponentVulnerability> vulnerabilities = externalComponentInfo.getVulnerabilities();
        // One entry per vulnerability; each is tagged with the component's name so entries stay
        // attributable when lists are combined.
        blackDuckVulnerabilities.addAll(vulnerabilities.stream().map(
                vulnerability -> new BlackDuckVulnerabilities(externalComponentInfo.getName(),
                        vulnerability.getName(),
                        vulnerability.getSeverity(), vulnerability.getDescription())).collect(Collectors.toList()));

        externalComponent.setVulnerabilities(blackDuckVulnerabilities);
    }

    @Override
    public String getLicenseUrl(String license) {
        String url;
        try {
            // A failure gives an empty string instead of null and is logged only at debug level,
            // so callers can always build a pair.
            url = blackDuckConnectionProvider.buildLicenseLink(license);
        } catch (ComponentProviderException e) {
            log.debug("Could not build license url: {}", e.getMessage());
            url = "";
        }

        return url;
    }

    private String getVulnerabilityUrl(String vulnerability) {
        return BlackDuckConnectionProvider.buildVulnerabilityLink(vulnerability);
    }

    @Override
    public String updateRequest(Build build, GovernanceRequestInfo requestInfo) {

        String updateStatus = null;
        try {
            // The single request is wrapped in a one-element list, and only the first result is
            // read.
            List<GovernanceUpdateResult>
                    updateResults = blackDuckApplicationService.updateGovernanceRequests(build, Lists.newArrayList
                    (requestInfo));
            GovernanceUpdateResult updateResult = updateResults.get(0);

            // Create maps to an empty string, and a status not listed leaves the result null. For
            // example, skip yields "Update request skipped".
            switch (updateResult.updateStatus) {
                case create:
                    updateStatus = "";
                    break;
                case deleteOrUpdate:
                    updateStatus = "Update request was successful";
                    break;
                case error:
                    updateStatus = "Could not update request";
                    break;
                case skip:
                    updateStatus = "Update request skipped";
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            log.warn("Could not update request for " + requestInfo.getCoordinates() + ": {}", ex.getMessage());
            updateStatus = "Could not update request. check log file for more info";
        }

        return updateStatus;
    }

    public boolean isSupportedPackageType(RepoPath path) {
        // Supported means the coordinates service can work out a package type from the path string
        // alone; nothing is fetched.
        if (blackDuckCoordinatesService.
                getPackageTypeByFileName(path.getPath()) != null) {
            return true;
        }
        return false;
    }
}
