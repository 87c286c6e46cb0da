package org.talleto.addon.blackduck.service.impl;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponent;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentRelease;
import com.blackducksoftware.sdk.codecenter.cola.data.KbLicenseSummary;
import com.blackducksoftware.sdk.codecenter.cola.data.LicenseSummary;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads and writes Black Duck data as artifact properties under keys that start with
 * BLACK_DUCK_PREFIX.
 */
@Service
public class BlackDuckPropertiesHelper {
    private static final Logger log = LoggerFactory.getLogger(BlackDuckPropertiesHelper.class);
    public static final String APPROVED_TIMESTAMP_SUFFIX = "approved.timestamp";

    @Autowired
    private PropertiesService propertiesService;
    @Autowired
    private InternalRepositoryService repoService;
    @Autowired
    private AuthorizationService authService;

    public static final String BLACK_DUCK_PREFIX = "blackduck.cc";

    /**
     * Property keys used below are "blackduck.cc.id", "blackduck.cc.externalid",
     * "blackduck.cc.license" and "blackduck.cc.vulnerabilities".
     */
    private final String COMPONENT_ID_PATH = BLACK_DUCK_PREFIX + ".id";
    private final String COMPONENT_EXTERNAL_ID_PATH = BLACK_DUCK_PREFIX + ".externalid";
    private final String LICENSE_PATH = BLACK_DUCK_PREFIX + ".license";
    private final String VULNERABILITIES_PATH = BLACK_DUCK_PREFIX + ".vulnerabilities";

    /**
     * Get the licenses for an artifact from its metadata properties, if any exist.
     *
     * @param repoPath The repo path to check if the properties were defined.
     * @return The set of license names from the component in BlackDuck.
     */
    public Set<String> getLicensesFromMetadata(RepoPath repoPath) {
        // A null path gives an empty set. Otherwise the result is whatever the properties hold for
        // the license key.
        if (repoPath != null) {
            Properties properties = propertiesService.getProperties(repoPath);
            return properties.get(LICENSE_PATH);
        }
        return Sets.newHashSet();
    }

    /**
     * Get the vulnerabilities for an artifact from its metadata properties, if any exist.
     *
     * @param repoPath The repo path to check if the properties were defined.
     * @return The set of vulnerabilities names from the component in BlackDuck.
     */
    public Set<String> getVulnerabilitiesFromMetadata(RepoPath repoPath) {
        if (repoPath != null) {
            Properties properties = propertiesService.getProperties(repoPath);
            return properties.get(VULNERABILITIES_PATH);
        }
        // Unlike the license getter, a null path gives null here, not an empty set.
        return null;
    }

    /**
     * Get the BlackDuck component id, if it's already been defined.
     *
     * @param repoPath The repo path to check if the component id property exists.
     * @return The component id, or null if none is set.
     */
    @Nullable
    public String getComponentIdFromProperty(RepoPath repoPath) {
        if (repoPath != null) {
            Properties properties = propertiesService.getProperties(repoPath);
            Set<String> catalogIds = properties.get(COMPONENT_ID_PATH);
            if (catalogIds != null && !catalogIds.isEmpty()) {
                // If several ids are stored, this returns whichever value the set yields first.
                return catalogIds.iterator().next();
            }
        }
        return null;
    }

    /**
     * Get the BlackDuck external component id, if it's already been defined.
     *
     * @param repoPath The repo path to check if the external id property exists.
     * @return The external component id, or null if none is set.
     */
    @Nullable
    public String getComponentExternalIdFromProperty(RepoPath repoPath) {
        if (repoPath != null) {
            Properties properties = propertiesService.getProperties(repoPath);
            Set<String> externalIds = properties.get(COMPONENT_EXTERNAL_ID_PATH);
            if (externalIds != null && !externalIds.isEmpty()) {
                return externalIds.iterator().next();
            }
        }
        return null;
    }

    /**
     * Clear the currently set component id property, if any is set.
     *
     * @param repoPath The artifact for which the component id property is being removed.
     */
    public void clearComponentIdProperty(RepoPath repoPath) {
        // Writes the properties back whether or not a value was present.
        Properties properties = propertiesService.getProperties(repoPath);
        properties.removeAll(COMPONENT_ID_PATH);
        repoService.setProperties(repoPath, properties);
    }

    /**
     * Set the BlackDuck external component id in the artifacts properties.
     *
     * @param repoPath The repo path to which to add the component id from blackduck once.
     * @param componentId The component id from BlackDuck.
     */
    public void setComponentExternalIdProperty(RepoPath repoPath, String componentId) {
        Properties properties = propertiesService.getProperties(repoPath);
        // Any earlier external id is removed first, so an empty componentId clears the key.
        properties.removeAll(COMPONENT_EXTERNAL_ID_PATH);
        if (StringUtils.isNotEmpty(componentId)) {
            properties.put(COMPONENT_EXTERNAL_ID_PATH, componentId);
        }
        repoService.setProperties(repoPath, properties);
    }

    /**
     * The public overloads map each SDK type onto the private updater, and a null input is
     * ignored. Only a Component supplies its own component id; the KB types pass null, so the id
     * property is left untouched for them.
     */
    public void updateProperties(final RepoPath path, final Component component) {
        if (component == null) {
            return;
        }
        updateProperties(path, component.getName(), component.getVersion(), component.getDescription(),
                component.getHomepage(), safeGetComponentId(component), safeGetKbComponentId(component),
                safeGetKbReleaseId(component), null, getLicenseNamesFromDeclaredLicenses(component.getDeclaredLicenses()));
    }

    public void updateProperties(final RepoPath path, final KbComponent kbComponent) {
        if (kbComponent == null) {
            return;
        }
        updateProperties(path, kbComponent.getName(), null, kbComponent.getDescription(),
                kbComponent.getHomepage(), null, safeGetId(kbComponent), null,
                null, getLicenseNamesFromDeclaredKbLicenses(kbComponent.getDeclaredLicenses()));
    }

    public void updateProperties(final RepoPath path, final KbComponentRelease kbComponentRelease) {
        if (kbComponentRelease == null) {
            return;
        }
        updateProperties(path, kbComponentRelease.getName(), kbComponentRelease.getVersion(),
                kbComponentRelease.getDescription(), kbComponentRelease.getHomepage(), null,
                safeGetComponentId(kbComponentRelease), safeGetId(kbComponentRelease), null,
                getLicenseNamesFromDeclaredKbLicenses(kbComponentRelease.getDeclaredLicenses()));
    }

    /**
     * Records the component id and license properties of the given artifact; the other details are not recorded.
     *
     * @param componentId - ignored if blank, otherwise replaces an existing, differing component id.
     * @param licenses - the license names; "undefined" is recorded if null or empty.
     */
    @Nullable
    private void updateProperties(RepoPath path, String name, String version, String description, String homepage,
            String componentId, String kbComponentId, String kbReleaseId, String externalId, Set<String> licenses) {
        if (path == null) {
            log.debug("Trying to update artifact Black Duck related properties, but a blank path was given");
            return;
        }

        // Without annotate permission nothing is written; this is logged as a warning rather than
        // thrown.
        if (!authService.canAnnotate(path)) {
            log.warn("User doesn't have annotation permission for path {}, Black Duck properties will not be recorded.",
                    path);
            return;
        }
        Properties properties = propertiesService.getProperties(path);
        boolean hasChanges = false;

        // The id is replaced only when the key already holds values and none of them equals
        // componentId. An artifact that has no id property does not get one here. If componentId
        // matches one of several stored ids, all of them are kept.
        if (StringUtils.isNotBlank(componentId)) {
            Set<String> existingComponentId = properties.get(COMPONENT_ID_PATH);
            if (existingComponentId != null && !existingComponentId.contains(componentId)) {
                properties.replaceValues(COMPONENT_ID_PATH, Sets.newHashSet(componentId));
                hasChanges = true;
            }
        }

        // An empty or null license set becomes {"undefined"}, so after this call the key always
        // holds a value. A later empty result then compares equal and causes no write.
        if (CollectionUtils.isNullOrEmpty(licenses)) {
            licenses = Sets.newHashSet("undefined");
        }
        Set<String> existingLicenses = properties.get(LICENSE_PATH);
        // Set equality ignores order, so the same licenses in a different order do not trigger a
        // write.
        if (!licenses.equals(existingLicenses)) {
            properties.replaceValues(LICENSE_PATH, licenses);
            hasChanges = true;
        }

        // Both changes are written in a single setProperties call, and nothing is written when
        // neither changed.
        if (hasChanges) {
            repoService.setProperties(path, properties);
        }
    }

    private Set<String> getLicenseNamesFromDeclaredLicenses(List<LicenseSummary> declaredLicenses) {
        Set<String> licenses = Sets.newHashSet();
        // A null list is treated as empty, which the updater then records as "undefined".
        for (LicenseSummary summary : (declaredLicenses == null) ? new ArrayList<LicenseSummary>() : declaredLicenses) {
            licenses.add(summary.getNameToken().getName());
        }
        return licenses;
    }

    private Set<String> getLicenseNamesFromDeclaredKbLicenses(List<KbLicenseSummary> declaredLicenses) {
        Set<String> licenses = Sets.newHashSet();
        for (KbLicenseSummary summary : (declaredLicenses == null) ? new ArrayList<KbLicenseSummary>() : declaredLicenses) {
            licenses.add(summary.getNameToken().getName());
        }
        return licenses;
    }

    /**
     * A null list stores an empty set. Writes happen only when the new names differ from the
     * stored set. If the key is absent, even an empty list causes a write, because an empty set
     * never equals null.
     */
    public void setVulnerabilitiesInProperties(RepoPath path, List<ExternalComponentVulnerability> vulnerabilities) {
        if (path != null && authService.canAnnotate(path)) {
            Properties properties = propertiesService.getProperties(path);
            Set<String> existingVulnerabilties = properties.get(VULNERABILITIES_PATH);
            Set<String> newVulnerabilities = Sets.newHashSet();
            if (vulnerabilities != null) {
                for (ExternalComponentVulnerability vulnerability : vulnerabilities) {
                    newVulnerabilities.add(vulnerability.getName());
                }
            }
            if (!newVulnerabilities.equals(existingVulnerabilties)) {
                properties.replaceValues(VULNERABILITIES_PATH, newVulnerabilities);
                log.debug("Setting Vulnerabilities for path {}", path);
                repoService.setProperties(path, properties);
            }
        }
    }

    /**
     * The id helpers below return null when the SDK id object is absent, instead of dereferencing
     * it.
     */
    private String safeGetKbReleaseId(Component component) {
        return component.getKbReleaseId() == null ? null : component.getKbReleaseId().getId();
    }

    private String safeGetKbComponentId(Component component) {
        return component.getKbComponentId() == null ? null : component.getKbComponentId().getId();
    }

    private String safeGetComponentId(Component component) {
        return component.getId() == null ? null : component.getId().getId();
    }

    private String safeGetId(KbComponent kbComponent) {
        return kbComponent.getId() == null ? null : kbComponent.getId().getId();
    }

    private String safeGetId(KbComponentRelease kbComponentRelease) {
        return kbComponentRelease.getId() == null ? null : kbComponentRelease.getId().getId();
    }

    private String safeGetComponentId(KbComponentRelease kbComponentRelease) {
        return kbComponentRelease.getComponentId() == null ? null : kbComponentRelease.getComponentId().getId();
    }

}
