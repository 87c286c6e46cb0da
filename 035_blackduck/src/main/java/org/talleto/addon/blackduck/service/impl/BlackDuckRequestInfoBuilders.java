/*
 * Turns a build's dependencies into BlackDuckRequestInfo records and then into
 * GovernanceRequestInfo objects. buildRequestInfos walks every module's dependencies once per
 * dependency id. It resolves each one to a repo path, coordinates and a catalog component, taken
 * first from a stored component-id property and otherwise from the coordinates. It marks
 * dependencies whose checksum equals one of the build's own artifacts as published.
 * fetchBuildGovernanceInfo merges these records with the application's existing requests through
 * BlackDuckApplicationService, applies filter for the selected scopes, and converts the result.
 * Component lookups can write or clear component properties on repo paths as a side effect.
 */
package org.talleto.addon.blackduck.service.impl;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.generic.model.ComponentCoordinates;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.addon.blackduck.service.BlackDuckApplicationService;
import org.talleto.api.governance.ExtComponentCoordinates;
import org.talleto.api.governance.ExternalVulnerability;
import org.talleto.api.governance.GovernanceRequestInfo;
import org.talleto.build.InternalBuildService;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildFileBean;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlackDuckRequestInfoBuilders {

    private static final Logger log = LoggerFactory.getLogger(BlackDuckRequestInfoBuilders.class);

    @Autowired
    private InternalBuildService buildService;

    @Autowired
    private BlackDuckPropertiesHelper propertiesHelper;

    @Autowired
    private BlackDuckComponentHelper componentHelper;

    @Autowired
    private BlackDuckComponentCoordinatesService componentCoordinatesService;

    /**
     * Used only to build the per-request link in getGovernanceRequestInfos.
     */
    @Autowired
    BlackDuckConnectionProvider blackDuckConnectionProvider;

    @Autowired
    private BlackDuckApplicationService blackDuckApplicationService;

    /**
     * Build a list of "request infos" for all dependencies in build
     *
     * @param build The build to use
     *
     * @return list of "request infos"
     */
    public Collection<BlackDuckRequestInfo> buildRequestInfos(Build build) {
        // The start time is used only by the trace log at the end of the method.
        long start = System.currentTimeMillis();
        List<BlackDuckRequestInfo> buildRequests = Lists.newArrayList();
        // Holds the dependency ids already seen. The first occurrence across all modules wins, and
        // later occurrences with the same id are skipped even if their scopes differ.
        Set<String> ids = Sets.newHashSet();

        // The map is keyed by Dependency, and the lookup below uses the same dependency objects
        // taken from the build's modules.
        Map<Dependency, FileInfo> buildDependenciesFileInfos = buildService.getBuildDependenciesFileInfos(build);

        // build list of checksums for all artifacts of the build
        Set<String> artifactChecksums = Sets.newHashSet();
        // All artifact checksums are collected in a first full pass, so a dependency in an early
        // module can match an artifact produced by a later module.
        for (Module module : build.getModules()) {
            if (module.getArtifacts() != null) {
                for (Artifact artifact : module.getArtifacts()) {
                    // SHA1 is preferred and MD5 is the fallback. An artifact with neither checksum
                    // is simply not added.
                    String checksum = getAnyChecksum(artifact);
                    if (checksum != null) {
                        artifactChecksums.add(checksum);
                    }
                }
            }
        }

        for (Module module : build.getModules()) {
            List<Dependency> dependencies = module.getDependencies();
            if (dependencies == null) {
                continue;
            }
            for (Dependency dependency : dependencies) {
                // The id is recorded before the request info is built, so a dependency whose
                // coordinates turn out invalid is still treated as seen, and its duplicates are
                // skipped too.
                if (!ids.contains(dependency.getId())) {
                    ids.add(dependency.getId());

                    FileInfo dependencyFileInfo = buildDependenciesFileInfos.get(dependency);
                    RepoPath dependencyPath = dependencyFileInfo == null ? null : dependencyFileInfo.getRepoPath();

                    BlackDuckRequestInfo requestInfo = buildRequestInfo(build, dependency, dependencyPath);
                    if (requestInfo != null) {
                        // check if there's a matching artifact for the dependency
                        String checksum = getAnyChecksum(dependency);
                        // Matching compares only the one checksum each side picked. For example, a
                        // dependency with SHA1 "s" does not match an artifact that has only MD5
                        // "m", even if they are the same file.
                        requestInfo.setPublished(checksum != null && artifactChecksums.contains(checksum));
                        buildRequests.add(requestInfo);
                    }
                }
            }
        }
        log.trace("buildRequestInfos took " + (System.currentTimeMillis() - start) + " ms. " +
                "returning " + buildRequests.size() + " results [" +
                build.getName() + ":" + build.getVersion() + "]");
        return buildRequests;
    }

    public Collection<GovernanceRequestInfo> fetchBuildGovernanceInfo(Build build, String appName, String appVersion,
            Set<String> defaultSelectedScopes) {
         Collection<BlackDuckRequestInfo> blackDuckRequestInfos = buildRequestInfos(build);
         // Stays null when merging or filtering throws ComponentProviderException, so callers
         // receive null rather than an empty collection.
         Collection<GovernanceRequestInfo> governanceRequestInfos = null;
        try {
            List<BlackDuckRequestInfo> blackDuckMerged =
                    blackDuckApplicationService.buildMergedRequestInfos(appName, appVersion, blackDuckRequestInfos, true);
            // Passing true keeps published artifacts, so only the scope filter applies here.
            List<BlackDuckRequestInfo> duckRequestInfos = filter(blackDuckMerged, defaultSelectedScopes, true);
            governanceRequestInfos = getGovernanceRequestInfos(duckRequestInfos, appName, appVersion);
        } catch (ComponentProviderException e) {
            log.error(e.toString());
        }
        return governanceRequestInfos;
    }

    /**
     * Converts each merged request field by field and adds a request link built from the
     * application and component name and version. It expects every request to have a status and
     * component coordinates, because both are dereferenced without a check.
     */
    private Collection<GovernanceRequestInfo> getGovernanceRequestInfos(List<BlackDuckRequestInfo> blackDuckMerged,
            String appName, String appVersion) {
        List<GovernanceRequestInfo> governanceRequestInfos = new ArrayList<>();
        blackDuckMerged.forEach(request -> {
            String requestLink =
                    blackDuckConnectionProvider.buildRequestLink(appName, appVersion, request.getComponentName(),
                            request.getComponentVersion());
            GovernanceRequestInfo requestInfo = new GovernanceRequestInfo();
            ExtComponentCoordinates extComponentCoordinates = getExtComponentCoordinates(request);
            requestInfo.setComponentCoordinates(extComponentCoordinates);
            requestInfo.setComponentId(request.getComponentId());
            requestInfo.setComponentName(request.getComponentName());
            requestInfo.setComponentVersion(request.getComponentVersion());
            requestInfo.setLicense(request.getLicense());
            requestInfo.setPublished(request.isPublished());
            requestInfo.setRepoPath(request.getRepoPath());
            requestInfo.setScopes(request.getScopes());
            requestInfo.setStatus(request.getStatus().name());
            requestInfo.setRequestLink(requestLink);
            List<ExternalComponentVulnerability> externalVulnerabilities = request.getVulnerabilities();
            List<ExternalVulnerability> vulnerabilities = new ArrayList<>();
            // The converted list is always non-null, and stays empty when the source
            // vulnerabilities are null or empty.
            updateVulnerability(externalVulnerabilities, vulnerabilities);
            requestInfo.setVulnerabilities(vulnerabilities);
            governanceRequestInfos.add(requestInfo);
        });
        return governanceRequestInfos;
    }

    private void updateVulnerability(List<ExternalComponentVulnerability> externalVulnerabilities,
            List<ExternalVulnerability> vulnerabilities) {
        if (externalVulnerabilities != null && !externalVulnerabilities.isEmpty()) {
            externalVulnerabilities.forEach(vulnerability -> {
                ExternalVulnerability externalVulnerability = new ExternalVulnerability();
                externalVulnerability.setName(vulnerability.getName());
                externalVulnerability.setDescription(vulnerability.getDescription());
                externalVulnerability.setPublishDate(vulnerability.getPublishDate());
                externalVulnerability.setSeverity(vulnerability.getSeverity());
                vulnerabilities.add(externalVulnerability);
            });
        }
    }

    /**
     * Copies the coordinate fields into the API type. Namespace is passed from getNamespace to
     * setNameSpace.
     */
    private ExtComponentCoordinates getExtComponentCoordinates(BlackDuckRequestInfo request) {
        ComponentCoordinates componentCoordinates = request.getComponentCoordinates();
        ExtComponentCoordinates extComponentCoordinates = new ExtComponentCoordinates();
        extComponentCoordinates.setExternalId(componentCoordinates.getExternalId());
        extComponentCoordinates.setCoordinates(componentCoordinates.getCoordinates());
        extComponentCoordinates.setGroupId(componentCoordinates.getGroupId());
        extComponentCoordinates.setMailCompatibleCoordinates(componentCoordinates.getMailCompatibleCoordinates());
        extComponentCoordinates.setName(componentCoordinates.getName());
        extComponentCoordinates.setNameSpace(componentCoordinates.getNamespace());
        return extComponentCoordinates;
    }

    /**
     * Retrieve a "request info" for a dependency (may be null)
     */
    public BlackDuckRequestInfo buildRequestInfo(Build build, Dependency dependency, RepoPath path) {

        // get component coordinates (also for sorting and display)
        ComponentCoordinates coordinates;
        // Without a repo path, coordinates come from the dependency itself; with one, they come
        // from the stored artifact's path.
        if (path == null) {
            log.debug("Could not find path for {}#{}:{}",
                    build.getName(), build.getNumber(), dependency.getId());
            coordinates = componentCoordinatesService.getComponentCoordinates(dependency);
        } else {
            coordinates = componentCoordinatesService.getComponentCoordinates(path);
        }
        // A null or invalid coordinate result means the dependency is left out of the request
        // list.
        if (coordinates == null || !coordinates.isValid()) {
            return null;
        }

        // Fetch the component for the dependency
        Component component = null;

        // (1) component/version retrieved from properties
        String componentId = propertiesHelper.getComponentIdFromProperty(path);

        // try to get the component by the component id
        if (StringUtils.isNotBlank(componentId)) {
            ComponentIdToken idToken = new ComponentIdToken();
            idToken.setId(componentId);
            try {
                // On success, the component's properties are saved back on the path. On failure,
                // the stale id property is cleared so the next run falls back to lookup by
                // coordinates.
                component = componentHelper.getCatalogComponentByNameVersionOrIdToken(idToken);
                // re-save the component properties on the path
                propertiesHelper.updateProperties(path, component);
            } catch (ComponentProviderException e) {
                // component id property may be incorrect, so it should be cleared
                log.debug("Failed to get component for dependency " + dependency.getId() +
                                " with component id " + componentId + " set in properties of path " + path + ".  " +
                                "Clearing invalid id");
                propertiesHelper.clearComponentIdProperty(path);
            }
        }

        // (2) identify component version from the coordinates
        if (component == null) {
            // Runs when no id property existed or the id lookup failed. Properties are saved only
            // when there is a path to save them on.
            try {
                component = componentHelper.getCatalogComponent(coordinates);
                if (path != null && component != null) {
                    propertiesHelper.updateProperties(path, component);
                }
            } catch (ComponentProviderException e) {
                // The failure is logged and component stays null, so the info is still returned,
                // just without a component id.
                log.debug("Failed to get component for dependency " + dependency.getId() +
                                " by coordinates " + coordinates.getCoordinates());
                log.warn("No Code Center component found for dependency " + dependency.getId() +
                        ", it will not be matched against any existing application requests.");
            }
        }

        // only the first license from the metadata is used
        Set<String> licensesFromMetadata = propertiesHelper.getLicensesFromMetadata(path);
        // Takes whatever element the set's iterator yields first; if there are no licenses,
        // license is null.
        String license =
                org.apache.commons.collections.CollectionUtils.isNotEmpty(licensesFromMetadata) ?
                        licensesFromMetadata.iterator().next() :
                        null;

        BlackDuckRequestInfo requestInfo = new BlackDuckRequestInfo();
        requestInfo.setComponentCoordinates(coordinates);
        requestInfo.setComponentName(coordinates.getName());
        requestInfo.setComponentVersion(coordinates.getVersion());
        requestInfo.setLicense(license);
        requestInfo.setRepoPath(path);
        requestInfo.setScopes(dependency.getScopes());
        // The stored id is the inner id string of the component's id token.
        requestInfo.setComponentId(component != null ? component.getId().getId() : null);
        return requestInfo;
    }

    /**
     * Keeps a request when scopes is null, when the request has no scopes, or when its scopes
     * share any entry with the selected scopes plus "unspecified". Published requests are dropped
     * only when includePublishedArtifacts is false. For example, with selected {compile}, a
     * request with {test} is dropped, while requests with {} or {unspecified} are kept.
     */
    public List<BlackDuckRequestInfo> filter(Collection<BlackDuckRequestInfo> allRequestInfos,
            Set<String> selectedScopes, final boolean includePublishedArtifacts) {
        final Set<String> scopes;
        if (selectedScopes != null) {
            // The selected scopes are copied first, so adding "unspecified" does not modify the
            // caller's set.
            scopes = Sets.newHashSet(selectedScopes);
            scopes.add("unspecified"); // always include unspecified
        } else {
            scopes = null;
        }
        ArrayList<BlackDuckRequestInfo> filtered =
                Lists.newArrayList(Iterables.filter(allRequestInfos,
                        new Predicate<BlackDuckRequestInfo>() {
                            @Override
                            public boolean apply(@Nullable BlackDuckRequestInfo input) {
                                if (input != null && // always skip null elements in lists
                                        // apply scopes filter (if selected)
                                        (scopes == null ||
                                                CollectionUtils.isEmpty(input.getScopes()) ||
                                                org.apache.commons.collections.CollectionUtils
                                                        .containsAny(input.getScopes(), scopes)) &&
                                        // apply published artifacts filter
                                        (includePublishedArtifacts || !input.isPublished())
                                        ) {
                                    return true;
                                }
                                return false;
                            }
                        }));
        // The debug line is logged only when the filter actually removed something.
        if (allRequestInfos.size() != filtered.size()) {
            log.debug("Merged build requests after filter is {}", filtered.size());
        }
        return filtered;
    }

    /**
     * Return the SHA1, or MD5 if SHA1 is missing
     */
    @Nullable
    private String getAnyChecksum(BuildFileBean buildFileBean) {
        // Returns the SHA1 checksum, or the MD5 when SHA1 is null, or null when both are null.
        String result = buildFileBean.getSha1();
        if (result == null) {
            result = buildFileBean.getMd5();
        }
        return result;
    }
}
