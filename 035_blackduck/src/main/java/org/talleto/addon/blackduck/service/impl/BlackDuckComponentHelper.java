package org.talleto.addon.blackduck.service.impl;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionOrIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponent;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentRelease;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentReleaseNameVersionToken;
import com.blackducksoftware.sdk.codecenter.common.data.NameDescription;
import com.blackducksoftware.sdk.codecenter.externalid.data.CatalogComponentVersionObjectKey;
import com.blackducksoftware.sdk.codecenter.externalid.data.CodeCenterObjectKey;
import com.blackducksoftware.sdk.codecenter.externalid.data.CodeCenterObjectType;
import com.blackducksoftware.sdk.codecenter.externalid.data.KbComponentObjectKey;
import com.blackducksoftware.sdk.codecenter.externalid.data.KbComponentReleaseObjectKey;
import com.blackducksoftware.sdk.codecenter.fault.ErrorCode;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;

import java.util.ArrayList;
import java.util.List;

import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.generic.model.ComponentCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves Code Center catalog and knowledge base components through the connection provider's
 * external ID and cola APIs. Not-found faults become null results; other faults become
 * ComponentProviderException. Every remote call's duration is logged at trace level.
 */
@Service
public class BlackDuckComponentHelper {
    private static final Logger log =
            LoggerFactory.getLogger(BlackDuckComponentHelper.class);

    @Autowired
    private BlackDuckConnectionProvider connectionProvider;


    /**
     * Get component by ID
     *
     * @param componentId Component ID
     * @return Component info
     * @throws ComponentProviderException Throws when error occurs while retrieving component by id
     * Returns null when component is not found by ID
     */
    public Component getComponentById(String componentId) throws ComponentProviderException {
        ComponentIdToken componentTokenById = new ComponentIdToken();
        componentTokenById.setId(componentId);
        return getCatalogComponentByNameVersionOrIdToken(componentTokenById);
    }

    /**
     * Get component by coordinates, try to match a component in the catalog by external ID,
     * if there is not match, will look in the knowledge base
     *
     * @param coordinates Coordinates of a component
     * @return Code Center component
     * @throws ComponentProviderException Throws when error occurs while retrieving components
     *                                    Returns null when components not found
     */
    public Component getCatalogComponent(ComponentCoordinates coordinates) throws ComponentProviderException {
        // Lookup order matters. A direct external ID mapping to a catalog component version is
        // tried first. The knowledge base release search is only a fallback, used when no mapping
        // exists.
        Component catalogComponent = getCatalogComponentByExternalId(coordinates);
        // also try to match versions from kb releases if no component with external id was found
        if (catalogComponent == null) {
            catalogComponent = getComponentByKbReleases(coordinates);
        }
        return catalogComponent;
    }

    /**
     * Gets a component from knowledge base by component coordinates
     * 1. Will get an object key by external ID and object type (KB_COMPONENT)
     * 2. Will get component releases of KbComponent object key
     * 3. Will look for a KbComponentRelease that matched the requested version
     * 4. Will get catalog component by name (by KbComponentRelease name) and version (requested version)
     *
     * @param coordinates Coordinates of a component
     * @return Code Center component
     * @throws ComponentProviderException Throws when error occurs while retrieving components
     *                                    Returns null when components not found
     */
    private Component getComponentByKbReleases(ComponentCoordinates coordinates) throws ComponentProviderException {
        CodeCenterObjectKey codeCenterObjectKey = getProtexObjectKey(coordinates, CodeCenterObjectType.KB_COMPONENT);
        // Only a KbComponentObjectKey carries the knowledge base component ID needed for the
        // release lookup. Any other key type ends the search with null.
        if ((codeCenterObjectKey != null) && (codeCenterObjectKey instanceof KbComponentObjectKey)) {
            KbComponentObjectKey kbComponentObjectKey = (KbComponentObjectKey) codeCenterObjectKey;
            KbComponentIdToken tokenId = new KbComponentIdToken();
            tokenId.setId(kbComponentObjectKey.getObjectId().getId());

            List<KbComponentRelease> kbComponentReleases = getKbComponentReleasesByKbComponentId(tokenId);
            // A failed release lookup returns null, which is treated as an empty list so the
            // method returns null rather than failing.
            kbComponentReleases = (kbComponentReleases == null) ? new ArrayList<KbComponentRelease>() : kbComponentReleases;
            for (KbComponentRelease kbComponentRelease : kbComponentReleases) {
                // Versions must match exactly. The first matching release that also resolves to a
                // catalog component wins. A matching release without a catalog entry is skipped,
                // and the loop keeps scanning.
                if (kbComponentRelease.getVersion().equals(coordinates.getVersion())) {
                    ComponentNameVersionToken nameVersionToken = new ComponentNameVersionToken();
                    nameVersionToken.setName(kbComponentRelease.getName());
                    // The catalog is queried by the release's name paired with the requested
                    // version. It is not queried by the release ID.
                    nameVersionToken.setVersion(coordinates.getVersion());

                    Component catalogComponent = getCatalogComponentByNameVersionOrIdToken(nameVersionToken);
                    if (catalogComponent != null) {
                        return catalogComponent;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get component by artifact coordinates
     *
     * @param coordinates Artifact coordinates
     * @return Component description
     * @throws ComponentProviderException Throws when error occurs while retrieving component by coordinates
     * Returns null when component is not found
     */
    public Component getCatalogComponentByExternalId(ComponentCoordinates coordinates) throws ComponentProviderException {
        CodeCenterObjectKey objectKey = getObjectIdByExternalId(coordinates, CodeCenterObjectType.CATALOG_COMPONENT_VERSION);
        if (objectKey == null) {
            return null;
        }
        // The object type requested above decides the key class returned, so the key is cast to
        // the catalog version key type.
        CatalogComponentVersionObjectKey catalogObjectKey = (CatalogComponentVersionObjectKey) objectKey;
        ComponentIdToken componentToken = new ComponentIdToken();
        componentToken.setId(catalogObjectKey.getObjectId().getId());
        return getCatalogComponentByNameVersionOrIdToken(componentToken);
    }

    private CodeCenterObjectKey getProtexObjectKey(ComponentCoordinates coordinates, CodeCenterObjectType type)
            throws ComponentProviderException {
        CodeCenterObjectKey codeCenterObjectKey;
        long start = System.currentTimeMillis();
        try {
            // This lookup passes getCoordinates() as the external ID, while
            // getObjectIdByExternalId passes getExternalId().
            codeCenterObjectKey = connectionProvider.getExternalIdApi().getObjectIdByExternalId(coordinates.getNamespace(),
                    coordinates.getCoordinates(), type);
        } catch (SdkFault sdkFault) {
            // A not-found fault is recognised here by its message prefix, not its error code. It
            // gives a null key; any other fault is rethrown wrapped.
            if (sdkFault.getMessage().startsWith("No external mappings found")) {
                log.debug("No object ID mapping found for external ID '{}', with type {} : {}",
                        new Object[]{coordinates.getCoordinates(), type, sdkFault.getMessage()});
                codeCenterObjectKey = null;
            } else {
                throw new ComponentProviderException("Could not find component", sdkFault);
            }
        } finally {
            // Runs in finally, so the call time is logged even when the call fails.
            logApiCallTime(start, "[externalIdApi]getObjectIdByExternalId");
        }
        return codeCenterObjectKey;
    }

    public KbComponent getKbComponentByExternalId(ComponentCoordinates coordinates) throws ComponentProviderException {
        CodeCenterObjectKey kbObjectKey = getObjectIdByExternalId(coordinates, CodeCenterObjectType.KB_COMPONENT_RELEASE);
        // Only a release key carries the component ID needed to fetch the knowledge base
        // component. Null or other key types give null.
        if ((kbObjectKey != null) && (kbObjectKey instanceof KbComponentReleaseObjectKey)) {
            KbComponentReleaseObjectKey kbComponentObjectKey = (KbComponentReleaseObjectKey) kbObjectKey;
            KbComponentIdToken componentId = kbComponentObjectKey.getComponentId();
            long start = System.currentTimeMillis();
            try {
                return connectionProvider.getColaApi().getKbComponent(componentId);
            } catch (SdkFault ex) {
                // Only not-found style error codes are swallowed as null; every other fault aborts
                // with ComponentProviderException.
                if (isgetKbComponentExpectedError(ex.getFaultInfo().getErrorCode())) {
                    log.debug("Can't find KB component by component ID: {}", componentId);
                    return null;
                } else {
                    throw new ComponentProviderException("Could not find component", ex);
                }
            } finally {
                logApiCallTime(start, "[colaApi]getKbComponent");
            }
        }
        return null;
    }

    /**
     * Get matching component from KbReleaseDetails if exists
     *
     * @param kbComponent Knowledge base component
     * @param version     Knowledge base version
     * @return Name version of kb release object
     * @throws ComponentProviderException Throws when error occurs while retrieving component from releases
     * Returns null when component is not found or the Code Center call fails
     */
    public NameDescription getComponentFromKbReleases(KbComponent kbComponent, String version)
            throws ComponentProviderException {
        // The release is looked up by the knowledge base component's name plus the requested
        // version.
        KbComponentReleaseNameVersionToken releaseToken = new KbComponentReleaseNameVersionToken();
        releaseToken.setName(kbComponent.getName());
        releaseToken.setVersion(version);
        KbComponentRelease kbComponentRelease = null;
        Component component = null;
        // Every SdkFault in this block is only logged and the method returns null. No fault from
        // either call reaches the caller.
        try {
            long start = System.currentTimeMillis();
            kbComponentRelease = connectionProvider.getColaApi().getKbComponentRelease(releaseToken);
            // Timing is logged outside a finally block, so a call that faults logs no duration.
            logApiCallTime(start, "[colaApi]getKbComponentRelease");
            if (kbComponentRelease != null) {

                ComponentNameVersionToken nameVersionToken = new ComponentNameVersionToken();
                nameVersionToken.setName(kbComponentRelease.getName());
                nameVersionToken.setVersion(version);
                start = System.currentTimeMillis();
                component = connectionProvider.getColaApi().getCatalogComponent(nameVersionToken);
                logApiCallTime(start, "[colaApi]getKbComponentRelease");
            }
        } catch (SdkFault sdkFault) {
            logGetComponentFromKbReleaseSdkError(kbComponent, version, sdkFault);
        }
        return component;
    }

    public KbComponentRelease getExactKbReleaseMatch(
            KbComponent kbComponent, String version) throws ComponentProviderException {
        // Same exact version match as the fallback search, but it returns the release itself and
        // makes no catalog lookup.
        List<KbComponentRelease> kbComponentReleases = getKbComponentReleasesByKbComponentId(kbComponent.getId());
        if (kbComponentReleases != null) {
            for (KbComponentRelease kbComponentRelease : kbComponentReleases) {
                if (kbComponentRelease.getVersion().equals(version)) {
                    return kbComponentRelease;
                }
            }
        }
        return null;
    }

    private List<KbComponentRelease> getKbComponentReleasesByKbComponentId(KbComponentIdToken id)
            throws ComponentProviderException {
        long start = System.currentTimeMillis();
        try {
            // Every SdkFault here is logged and turned into null, so callers must treat null as
            // "no releases".
            return connectionProvider.getColaApi().getKbComponentReleases(id);
        } catch (SdkFault sdkFault) {
            log.debug("Could not get Kb Releases by kb component ID {} : {}",
                    id, sdkFault.getFaultInfo().getMessage());
            return null;
        } finally {
            logApiCallTime(start, "[colaApi]getCatalogComponent");
        }
    }


    /**
     * Get a catalog component by name & version or by ID
     *
     * @param componentToken Object holding ID OR objection holding name & version
     * @return Component description if found
     * @throws ComponentProviderException Throws when error occurs while retrieving component by id or name & version
     * Returns null when component is not found
     */
    public Component getCatalogComponentByNameVersionOrIdToken(ComponentNameVersionOrIdToken componentToken)
            throws ComponentProviderException {
        long start = System.currentTimeMillis();
        try {
            return connectionProvider.getColaApi().getCatalogComponent(componentToken);
        } catch (SdkFault e) {
            // The identifier is only built for messages. A token that is not an ID token is
            // treated as a name/version token and shown as "name:version".
            String componentId = (componentToken instanceof ComponentIdToken) ?
                    ((ComponentIdToken) componentToken).getId() :
                    (((ComponentNameVersionToken) componentToken).getName() + ":" +
                            ((ComponentNameVersionToken) componentToken).getVersion());
            // Not-found codes, GENERIC_ERROR, and the "No Component was found with ID" message all
            // mean "absent" and give null. Anything else is wrapped and thrown.
            if (isGetCatalogComponentExpectedError(e)) {
                log.debug("Can't find catalog component for id '{}' : {}", componentId, e.getFaultInfo().getMessage());
                return null;
            } else {
                throw new ComponentProviderException("Could not find component by id: " + componentId, e);
            }
        } finally {
            logApiCallTime(start, "[colaApi]getCatalogComponent");
        }
    }

    /**
     * Get internal object ID of mapped external ID (coordinates)
     *
     * @param coordinates Artifact coordinates
     * @param objType     Object type to lookup
     * @return An object key. Null if not found
     * @throws ComponentProviderException Throws when error occurs while retrieving object id by external id
     * Returns null when component is not found
     */
    private CodeCenterObjectKey getObjectIdByExternalId(ComponentCoordinates coordinates, CodeCenterObjectType objType)
            throws ComponentProviderException {
        // Stays null when an expected fault is swallowed, so callers get null for "no mapping".
        CodeCenterObjectKey objectKey = null;
        long start = System.currentTimeMillis();
        try {
            objectKey = connectionProvider.getExternalIdApi().getObjectIdByExternalId(coordinates.getNamespace(),
                    coordinates.getExternalId(), objType);
        } catch (SdkFault e) {
            // Either returns normally, leaving the key null, or throws for an unexpected error
            // code.
            handleGetObjectByExternalIdError(coordinates, objType, e);
        } finally {
            logApiCallTime(start, "[externalIdApi]getObjectIdByExternalId");
        }
        return objectKey;
    }

    private void handleGetObjectByExternalIdError(ComponentCoordinates coordinates,
                                                  CodeCenterObjectType objType,
                                                  SdkFault e)
            throws ComponentProviderException {
        ErrorCode error = e.getFaultInfo().getErrorCode();
        // Formatted as "namespace : coordinates" for the log messages only.
        String id = coordinates.getNamespace() + " : " + coordinates.getCoordinates();
        log.debug("CodeCenter ExternalApi call getObjectIdByExternalId for object type {}" +
                        " with coordinates '{}' returned error: {}",
                new Object[]{objType, id, e.getFaultInfo().getMessage()});
        if (isObjectIdByExternalIdExpectedError(error)) {
            log.debug("Can't find Code Center object key for coordinates '{}', with namespace {}",
                    id, coordinates.getNamespace());
        } else {
            throw new ComponentProviderException("Could not find component", e);
        }
    }

    private void logGetComponentFromKbReleaseSdkError(KbComponent kbComponent, String version, SdkFault sdkFault) {
        // The message prefix is checked before the error code. All three branches only log, so the
        // outcome for the caller is the same.
        if (sdkFault.getMessage().startsWith("No Component Found with ")) {
            log.debug("Could not find release for kb component " + kbComponent.getName() + ":" + version);
        } else if (sdkFault.getFaultInfo().getErrorCode() == ErrorCode.NO_KBCOMPONENTRELEASE_NAMEVERSION_FOUND) {
            log.debug("Could not find release for kb component " + kbComponent.getName() + ":" + version);
        } else {
            log.debug("Could not get catalog component by kb component {}:{} ", kbComponent.getName(), version);
        }
    }

    /**
     * These codes, including GENERIC_ERROR, are treated as "no mapping" rather than as failures.
     */
    private boolean isObjectIdByExternalIdExpectedError(ErrorCode error) {
        return (error == ErrorCode.NO_EXTERNAL_NAMESPACE_KEY
                || error == ErrorCode.NO_EXTERNAL_ID
                || error == ErrorCode.NO_CODE_CENTER_OBJECT_TYPE
                || error == ErrorCode.EXTERNAL_NAMESPACE_NOT_FOUND
                || error == ErrorCode.NO_EXTERNAL_ID_INFO
                || error == ErrorCode.NO_EXTERNAL_ID_MAPPING
                || error == ErrorCode.EXTERNAL_ID_MAPPING_FOR_EXTERNAL_ID_NOT_FOUND
                || error == ErrorCode.EXTERNAL_ID_MAPPING_FOR_OBJECT_NOT_FOUND
                || error == ErrorCode.GENERIC_ERROR);
    }


    /**
     * Both the error code and the fault message are checked, so a not-found fault is recognised by
     * either.
     */
    private boolean isGetCatalogComponentExpectedError(SdkFault fault) {
        ErrorCode error = fault.getFaultInfo().getErrorCode();
        return (error == ErrorCode.NO_COMPONENT_ID_FOUND
                || error == ErrorCode.NO_COMPONENT_NAMEVERSION_FOUND
                || error == ErrorCode.GENERIC_ERROR
                || fault.getMessage().startsWith("No Component was found with ID"));
    }

    /**
     * The knowledge base component lookup accepts a different set of not-found codes than the
     * catalog lookup. GENERIC_ERROR is not among them, so it is thrown.
     */
    private boolean isgetKbComponentExpectedError(ErrorCode error) {
        return (error == ErrorCode.EXTERNAL_ID_MAPPING_FOR_EXTERNAL_ID_NOT_FOUND
                || error == ErrorCode.NO_COMPONENT_NAMEVERSION_FOUND
                || error == ErrorCode.NO_KB_COMPONENT_FOUND);
    }

    private void logApiCallTime(long start, String apiCallName) {
        // Elapsed wall-clock milliseconds since start, e.g. start 1000 and now 1250 logs 250.
        log.trace("CodeCenter api call {} took {} millis.", apiCallName, System.currentTimeMillis() - start);
    }
}
