/*
 * Answers component questions against the remote SDK services and maps SDK types into
 * ExternalComponentInfo and ExternalComponentVulnerability. For a repo path it tries a catalog
 * component first, then a knowledge-base component by external id, then a knowledge-base text
 * search, and attaches vulnerabilities to whichever matches. BlackDuckServiceImpl reuses its
 * public mapping and vulnerability methods for its own lookup chain. Every remote search uses a
 * page filter from row 0 to MAX_PAGE. SdkFault is wrapped in ComponentProviderException, except
 * for the "not found" faults of the vulnerability searches, which yield empty lists.
 */
package org.talleto.addon.blackduck.service.impl;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponent;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentPageFilter;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentRelease;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentReleaseNameVersionToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbLicenseSummary;
import com.blackducksoftware.sdk.codecenter.cola.data.LicenseSummary;
import com.blackducksoftware.sdk.codecenter.fault.ErrorCode;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;
import com.blackducksoftware.sdk.codecenter.vulnerability.data.VulnerabilityPageFilter;
import com.blackducksoftware.sdk.codecenter.vulnerability.data.VulnerabilitySummary;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.generic.ExternalComponentInfoProvider;
import org.talleto.addon.blackduck.generic.model.ComponentCoordinates;
import org.talleto.addon.blackduck.generic.model.ExternalComponentInfo;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.repo.RepoPath;
import org.talleto.util.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlackDuckWSProvider implements ExternalComponentInfoProvider {
    /**
     * Last row index passed to every page filter; with a first row of 0, it bounds how many
     * results each remote search returns.
     */
    public static final int MAX_PAGE = 10;

    @Autowired
    private BlackDuckComponentCoordinatesService componentCoordinatesService;
    @Autowired
    private BlackDuckConnectionProvider blackDuckConnectionProvider;
    @Autowired
    private BlackDuckComponentHelper blackDuckComponentHelper;

    @Nullable
    @Override
    public ExternalComponentInfo getExternalComponentInfo(RepoPath path) throws ComponentProviderException {
        ExternalComponentInfo componentInfo = null;
        ComponentCoordinates componentCoordinates = componentCoordinatesService.getComponentCoordinates(path);
        // Invalid or missing coordinates give null without any remote call.
        if (componentCoordinates == null || !componentCoordinates.isValid()) {
            return null;
        }

        // Only when no catalog component matches are the two knowledge-base lookups tried, in
        // order.
        Component component = blackDuckComponentHelper.getCatalogComponent(componentCoordinates);
        if (component != null) {
            List<ExternalComponentVulnerability> componentVulnerabilities =
                    getExternalComponentVulnerabilities(component.getId().getId());
            componentInfo = mapComponent(component);
            componentInfo.setVulnerabilities(componentVulnerabilities);
        }
        // mapComponent never returns null, so this is true exactly when no catalog component was
        // found.
        if (componentInfo == null) {
            componentInfo = getExternalComponentInfoFromKbByExternalId(componentCoordinates);
            if (componentInfo == null) {
                componentInfo = searchExternalComponentInfoFromKb(componentCoordinates);
            }
        }
        return componentInfo;
    }

    private ExternalComponentInfo getExternalComponentInfoFromKbByExternalId(ComponentCoordinates componentCoordinates)
            throws ComponentProviderException {
        // Returns null when no knowledge-base component matches the external id.
        KbComponent kbComponent = blackDuckComponentHelper.getKbComponentByExternalId(componentCoordinates);
        if (kbComponent != null) {
            List<ExternalComponentVulnerability> externalComponentVulnerabilities =
                    getExternalComponentVulnerabilities(kbComponent, componentCoordinates.getVersion());
            ExternalComponentInfo externalComponentInfo = mapKbComponent(kbComponent);
            externalComponentInfo.setVulnerabilities(externalComponentVulnerabilities);
            return externalComponentInfo;
        }
        return null;
    }

    @Nullable
    public ExternalComponentInfo searchExternalComponentInfoFromKb(ComponentCoordinates componentCoordinates)
            throws ComponentProviderException {
        try {
            KbComponentPageFilter pageFilter = new KbComponentPageFilter();
            pageFilter.setFirstRowIndex(0);
            pageFilter.setLastRowIndex(MAX_PAGE);
            // Searches by the coordinates string; only the first returned component is used, and
            // its vulnerabilities are fetched for the coordinates' version.
            List<KbComponent> kbComponents =
                    blackDuckConnectionProvider.getColaApi().
                            searchKbComponents(componentCoordinates.getCoordinates(), true, pageFilter);

            if (CollectionUtils.notNullOrEmpty(kbComponents)) {
                KbComponent kbComponent = kbComponents.get(0);
                List<ExternalComponentVulnerability> vulnerabilities =
                        getExternalComponentVulnerabilities(kbComponent, componentCoordinates.getVersion());
                ExternalComponentInfo externalComponentInfo = mapKbComponent(kbComponent);
                externalComponentInfo.setVulnerabilities(vulnerabilities);
                return externalComponentInfo;
            }
        } catch (SdkFault sdkFault) {
            throw new ComponentProviderException("Could not get vulnerabilities for component id ", sdkFault);
        }
        // Reached when the search returns null or an empty list.
        return null;
    }

    @Nonnull
    public List<ExternalComponentVulnerability> getExternalComponentVulnerabilities(@Nonnull String componentId)
            throws ComponentProviderException {
        try {
            // Searches vulnerabilities directly matched to the catalog component id. A
            // NO_COMPONENT_ID_FOUND fault becomes an empty list, and any other fault is wrapped.
            // The method never returns null, because mapVulnerabilitySummaries always returns a
            // list.
            ComponentIdToken idToken = new ComponentIdToken();
            idToken.setId(componentId);
            VulnerabilityPageFilter pageFilter = new VulnerabilityPageFilter();
            pageFilter.setFirstRowIndex(0);
            pageFilter.setLastRowIndex(MAX_PAGE);
            List<VulnerabilitySummary> vulnerabilitySummaries =
                    blackDuckConnectionProvider.getVulnerabilityApi().
                            searchDirectMatchedVulnerabilitiesByCatalogComponent(idToken, pageFilter);
            return mapVulnerabilitySummaries(vulnerabilitySummaries);
        } catch (SdkFault sdkFault) {
            if (sdkFault.getFaultInfo().getErrorCode().equals(ErrorCode.NO_COMPONENT_ID_FOUND)) {
                return Lists.newArrayList();
            }
            throw new ComponentProviderException(
                    "Could not get direct vulnerabilities for component id " + componentId, sdkFault);
        }
    }

    public List<ExternalComponentVulnerability> getExternalComponentVulnerabilities(
            KbComponent kbComponent, String version) throws ComponentProviderException {
        List<ExternalComponentVulnerability> vulnerabilitySummaries;
        try {
            // Searches by the component's own id, with the given package version used only for the
            // release fallback.
            vulnerabilitySummaries = getExternalComponentVulnerabilities(
                    kbComponent.getName(), version, kbComponent.getId());
        } catch (SdkFault sdkFault) {
            // A missing release is recognised only by this message prefix. If the server's wording
            // differs, the fault is wrapped and thrown instead of becoming an empty list.
            if (!sdkFault.getMessage().startsWith("No KnowledgeBase Component Release found with")) {
                throw new ComponentProviderException(
                        "Could not search direct vulnerabilities for kb component " + kbComponent.getName() +
                                " version " + version, sdkFault);
            }
            vulnerabilitySummaries = Lists.newArrayList();
        }
        return vulnerabilitySummaries;
    }

    public List<ExternalComponentVulnerability> getExternalComponentVulnerabilities(
            KbComponentRelease kbComponentRelease) throws ComponentProviderException {
        List<ExternalComponentVulnerability> vulnerabilitySummaries;
        try {
            // Same handling as the knowledge-base component overload, but the name and version
            // come from the release itself, and the id comes from the release's parent component.
            vulnerabilitySummaries = getExternalComponentVulnerabilities(
                    kbComponentRelease.getName(), kbComponentRelease.getVersion(),
                    kbComponentRelease.getComponentId());
        } catch (SdkFault sdkFault) {
            if (!sdkFault.getMessage().startsWith("No KnowledgeBase Component Release found with")) {
                throw new ComponentProviderException("Could not search direct vulnerabilities for kb component " +
                        "release" + kbComponentRelease.getName() + " version " + kbComponentRelease.getVersion(),
                        sdkFault);
            }
            vulnerabilitySummaries = Lists.newArrayList();
        }
        return vulnerabilitySummaries;
    }

    private List<ExternalComponentVulnerability> getExternalComponentVulnerabilities(
            String kbComponentName, String version, KbComponentIdToken kbIdToken)
            throws ComponentProviderException, SdkFault {

        // This token is used only when the component-id search finds nothing.
        KbComponentReleaseNameVersionToken releaseToken = new KbComponentReleaseNameVersionToken();
        releaseToken.setName(kbComponentName);
        releaseToken.setVersion(version);

        VulnerabilityPageFilter pageFilter = new VulnerabilityPageFilter();
        pageFilter.setFirstRowIndex(0);
        pageFilter.setLastRowIndex(MAX_PAGE);

        // Searches by knowledge-base component id first. Only a null or empty result triggers the
        // second search by release name and version, which reuses the same page filter. SdkFault
        // propagates unwrapped so the callers can tell a missing release from other faults.
        List<VulnerabilitySummary> vulnerabilitySummaries =
                blackDuckConnectionProvider.getVulnerabilityApi().
                    searchDirectMatchedVulnerabilitiesByKBComponentId(kbIdToken, pageFilter);
        if (CollectionUtils.isNullOrEmpty(vulnerabilitySummaries)) {
            // no hits with kb component ID, try kb release
            vulnerabilitySummaries = blackDuckConnectionProvider.getVulnerabilityApi().
                    searchDirectMatchedVulnerabilitiesByKBComponentReleaseId(releaseToken, pageFilter);
        }
        return mapVulnerabilitySummaries(vulnerabilitySummaries);
    }

    private List<ExternalComponentVulnerability> mapVulnerabilitySummaries(
            @Nullable List<VulnerabilitySummary> vulnerabilitySummaryList) {

        // A null input gives an empty list.
        List<ExternalComponentVulnerability> result = new ArrayList<>();
        if (vulnerabilitySummaryList != null) {
            for (VulnerabilitySummary vulnerabilitySummary : vulnerabilitySummaryList) {
                ExternalComponentVulnerability vulnerability = new ExternalComponentVulnerability();
                vulnerability.setName(vulnerabilitySummary.getName());
                vulnerability.setSeverity(vulnerabilitySummary.getSeverity());
                vulnerability.setDescription(vulnerabilitySummary.getDescription());
                // Converts the published timestamp to epoch milliseconds through
                // GregorianCalendar.
                vulnerability.setPublishDate(vulnerabilitySummary.getPublished().
                        toGregorianCalendar().getTimeInMillis());
                result.add(vulnerability);
            }
        }
        return result;
    }

    public ExternalComponentInfo mapComponent(Component component) {
        // Catalog mapping: the result is flagged as a catalog component, and the knowledge-base
        // component and release ids are copied only when the component carries them.
        ExternalComponentInfo componentInfo = new ExternalComponentInfo();
        componentInfo.setName(component.getName());
        componentInfo.setVersion(component.getVersion());
        componentInfo.setComponentId(component.getId().getId());
        componentInfo.setHomepage(component.getHomepage());
        componentInfo.setDescription(component.getDescription());
        componentInfo.setIsCatalogComponent(true);
        if (component.getKbComponentId() != null) {
            componentInfo.setKbComponentId(component.getKbComponentId().getId());
        }
        if (component.getKbReleaseId() != null) {
            componentInfo.setKbReleaseId(component.getKbReleaseId().getId());
        }
        List<String> licenses = Lists.newArrayList();
        // Licenses are reduced to the names of the declared licenses, in the SDK's order.
        for (LicenseSummary licenseSummary : component.getDeclaredLicenses()) {
            licenses.add(licenseSummary.getNameToken().getName());
        }
        componentInfo.setLicenses(licenses);
        return componentInfo;
    }

    public ExternalComponentInfo mapKbComponent(@Nonnull KbComponent candidate) {
        // A knowledge-base component has no version or catalog id, so both are explicitly null.
        // Unlike the catalog mapping, the description is passed through sanitizeDescription.
        ExternalComponentInfo componentInfo = new ExternalComponentInfo();
        componentInfo.setName(candidate.getName());
        componentInfo.setVersion(null);
        componentInfo.setComponentId(null);
        componentInfo.setKbComponentId(candidate.getId().getId());
        componentInfo.setHomepage(candidate.getHomepage());
        componentInfo.setDescription(BlackDuckUtils.sanitizeDescription(candidate.getDescription()));
        componentInfo.setIsCatalogComponent(false);
        List<String> licenses = Lists.newArrayList();
        for (KbLicenseSummary licenseSummary : candidate.getDeclaredLicenses()) {
            licenses.add(licenseSummary.getNameToken().getName());
        }
        componentInfo.setLicenses(licenses);
        return componentInfo;
    }

    public ExternalComponentInfo mapKbRelease(KbComponentRelease candidate) {
        // Release mapping keeps the release version and id. The parent knowledge-base component id
        // is set only when present, and the catalog id is null.
        ExternalComponentInfo componentInfo = new ExternalComponentInfo();
        componentInfo.setName(candidate.getName());
        componentInfo.setVersion(candidate.getVersion());
        componentInfo.setComponentId(null);
        if (candidate.getComponentId() != null) {
            componentInfo.setKbComponentId(candidate.getComponentId().getId());
        }
        componentInfo.setKbReleaseId(candidate.getId().getId());
        componentInfo.setHomepage(candidate.getHomepage());
        componentInfo.setDescription(BlackDuckUtils.sanitizeDescription(candidate.getDescription()));
        componentInfo.setIsCatalogComponent(false);
        List<String> licenses = Lists.newArrayList();
        for (KbLicenseSummary licenseSummary : candidate.getDeclaredLicenses()) {
            licenses.add(licenseSummary.getNameToken().getName());
        }
        componentInfo.setLicenses(licenses);
        return componentInfo;
    }
}
