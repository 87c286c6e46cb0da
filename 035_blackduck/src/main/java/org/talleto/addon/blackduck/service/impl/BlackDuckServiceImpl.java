/*
 * Resolves a repository path to external component info by trying three lookups in turn: a
 * component id stored as a property on the path, then a catalog component by external id, then a
 * knowledge-base component or release found by coordinates. The first non-null match is mapped
 * through BlackDuckWSProvider into an ExternalComponentInfo. Its vulnerabilities are then fetched
 * and written to the path's properties, and the path's component properties are updated to the
 * match. Lookup failures are recorded instead of thrown at once, and the last one is rethrown only
 * when no info could be built.
 */
package org.talleto.addon.blackduck.service.impl;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponent;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentRelease;
import com.blackducksoftware.sdk.codecenter.common.data.NameDescription;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.generic.model.ComponentCoordinates;
import org.talleto.addon.blackduck.generic.model.ExternalComponentInfo;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.addon.blackduck.service.BlackDuckService;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"OverlyBroadCatchBlock", "OverlyBroadThrowsClause", "OverlyCoupledClass"})
public class BlackDuckServiceImpl implements BlackDuckService {
    private static final Logger log = LoggerFactory.getLogger(BlackDuckServiceImpl.class);

    @Autowired
    private BlackDuckPropertiesHelper propertiesHelper;
    @Autowired
    private BlackDuckWSProvider WSProvider;
    @Autowired
    private BlackDuckComponentHelper componentHelper;
    @Autowired
    private BlackDuckComponentCoordinatesService componentCoordinatesService;

    @Override
    @Nullable
    @SuppressWarnings("OverlyComplexMethod")
    public ExternalComponentInfo getExternalComponentInfo(RepoPath path) throws ComponentProviderException {
        // Stays null until a lookup succeeds; each later lookup runs only while it is still null.
        NameDescription bestMatch = null;
        ComponentCoordinates coordinates = componentCoordinatesService.getComponentCoordinates(path);
        // Without valid coordinates nothing is looked up, and the caller gets null rather than an
        // exception.
        if (coordinates == null || !coordinates.isValid()) {
            log.warn("Can't construct Component coordinates for path {}:{}", path.getRepoKey(), path.getPath());
            return null;
        }
        // Keeps only the most recent failure. If the property lookup and the knowledge-base lookup
        // both fail, the knowledge-base error is the one rethrown.
        ComponentProviderException lastError = null;
        try {
            bestMatch = getComponentFromIdByProperty(path);
        } catch (ComponentProviderException e) {
            lastError = e;
        }
        if (bestMatch == null) {
            try {
                // The same coordinates object goes to the next lookup, so an external id
                // overridden from a property here also applies to the knowledge-base search.
                bestMatch = getCatalogComponentByExternalId(path, coordinates);
            } catch (ComponentProviderException e) {
                lastError = e;
            }
        }
        if (bestMatch == null) {
            try {
                bestMatch = getCatalogOrKbComponent(coordinates);
            } catch (ComponentProviderException e) {
                lastError = e;
            }
        }

        // Null when every lookup missed or the match is of a type that has no mapping.
        ExternalComponentInfo componentInfo = createExternalComponentInfo(bestMatch);
        try {
            // Returns at once when componentInfo is null. A failure here also sets lastError, but
            // since componentInfo is non-null in that case, it is not rethrown.
            updateComponentInfoVulnerabilities(path, bestMatch, coordinates.getVersion(), componentInfo);
        } catch (ComponentProviderException e) {
            lastError = e;
        }
        // Properties are written only for a mapped match. With no match, a recorded failure
        // propagates, and otherwise the method returns null.
        if (componentInfo != null) {
            updateProperties(path, bestMatch);
        } else {
            if (lastError != null) {
                throw lastError;
            }
        }
        return componentInfo;
    }

    private NameDescription getCatalogOrKbComponent(ComponentCoordinates coordinates)
            throws ComponentProviderException {
        // With no knowledge-base component this returns that null. Otherwise it prefers a match
        // among the component's releases for the package version, then falls back to an exact
        // release match.
        KbComponent kbComponentByExternalId = componentHelper.getKbComponentByExternalId(coordinates);
        if (kbComponentByExternalId != null) {
            String packageVersion = coordinates.getVersion();
            NameDescription catalogOrKbReleaseComponent =
                    componentHelper.getComponentFromKbReleases(kbComponentByExternalId, packageVersion);
            if (catalogOrKbReleaseComponent != null) {
                return catalogOrKbReleaseComponent;
            } else {
                return componentHelper.getExactKbReleaseMatch(kbComponentByExternalId, packageVersion);
            }
        }
        return kbComponentByExternalId;
    }

    @Override
    public Component getComponentFromIdByProperty(RepoPath path) throws ComponentProviderException {
        Component component = null;
        String componentId = propertiesHelper.getComponentIdFromProperty(path);
        if (componentId != null) {
            component = componentHelper.getComponentById(componentId);
        }

        if (component == null) {
            propertiesHelper.clearComponentIdProperty(path);
        }
        return component;
    }

    private Component getCatalogComponentByExternalId(RepoPath path, ComponentCoordinates coordinates)
            throws ComponentProviderException {
        // A non-empty external-id property replaces the external id on the caller's coordinates
        // object; this mutation is visible to the caller after return.
        String externalIdFromProperty = propertiesHelper.getComponentExternalIdFromProperty(path);
        if (StringUtils.isNotEmpty(externalIdFromProperty)) {
            coordinates.setExternalId(externalIdFromProperty);
            log.debug("Overridden external id for repoPath {} with coordinates from property {} (was {})",
                    path.toPath(), externalIdFromProperty, coordinates.getCoordinates());
        }
        return componentHelper.getCatalogComponentByExternalId(coordinates);
    }

    private ExternalComponentInfo createExternalComponentInfo(NameDescription bestMatch) {
        if (bestMatch == null) {
            return null;
        }
        ExternalComponentInfo componentInfo;
        // Picks the mapper by the runtime type of the match; a type other than these three maps to
        // null.
        if (bestMatch instanceof Component) {
            componentInfo = WSProvider.mapComponent((Component) bestMatch);
        } else if (bestMatch instanceof KbComponentRelease) {
            componentInfo = WSProvider.mapKbRelease((KbComponentRelease) bestMatch);
        } else if (bestMatch instanceof KbComponent) {
            componentInfo = WSProvider.mapKbComponent((KbComponent) bestMatch);
        } else {
            componentInfo = null;
        }
        return componentInfo;
    }

    @SuppressWarnings("OverlyNestedMethod")
    private void updateComponentInfoVulnerabilities(RepoPath path, NameDescription bestMatch, String version,
            ExternalComponentInfo componentInfo) throws ComponentProviderException {
        if (componentInfo == null || bestMatch == null) {
            return;
        }

        // Stays empty, and is still set on componentInfo, when the match is none of the three
        // handled types.
        List<ExternalComponentVulnerability> vulnerabilities = Lists.newArrayList();
        // Catalog matches go through the public method below, which stores the vulnerabilities in
        // properties itself. The knowledge-base branch stores them explicitly, so each branch
        // writes them once.
        if (bestMatch instanceof Component) {
            String componentId = ((Component) bestMatch).getId().getId();
            vulnerabilities = getExternalComponentVulnerabilities(componentId, path);
        } else {
            if (bestMatch instanceof KbComponentRelease) {
                vulnerabilities = WSProvider.getExternalComponentVulnerabilities((KbComponentRelease) bestMatch);
            } else if (bestMatch instanceof KbComponent) {
                vulnerabilities = WSProvider.getExternalComponentVulnerabilities((KbComponent) bestMatch, version);
            }
            // A failure to write properties is only logged, so the vulnerabilities are still
            // attached to componentInfo.
            try {
                propertiesHelper.setVulnerabilitiesInProperties(path, vulnerabilities);
            } catch (Exception e) {
                log.error("Could not set vulnerabilities in metadata for " + path, e.getMessage());
            }
        }
        componentInfo.setVulnerabilities(vulnerabilities);
    }

    @Override
    public List<ExternalComponentVulnerability> getExternalComponentVulnerabilities(String componentId, RepoPath path)
            throws ComponentProviderException {
        // A null id yields null rather than an empty list, with no remote call and no property
        // write.
        if (componentId != null) {
            List<ExternalComponentVulnerability> vulns = WSProvider.getExternalComponentVulnerabilities(componentId);
            try {
                propertiesHelper.setVulnerabilitiesInProperties(path, vulns);
            } catch (Exception e) {
                log.error("Could not set vulnerabilities in metadata for " + path, e.getMessage());
            }
            return vulns;
        }
        return null;
    }

    @SuppressWarnings("OverlyNestedMethod")
    private void updateProperties(RepoPath path, NameDescription bestMatch) {
        if (bestMatch instanceof Component) {
            propertiesHelper.updateProperties(path, (Component) bestMatch);
        } else if (bestMatch instanceof KbComponentRelease) {
            propertiesHelper.updateProperties(path, (KbComponentRelease) bestMatch);
        } else if (bestMatch instanceof KbComponent) {
            propertiesHelper.updateProperties(path, (KbComponent) bestMatch);
        } else {
            propertiesHelper.clearComponentIdProperty(path);
        }
    }
}
