package org.jalrenor.xray.client.support;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XraySupportedTypesConfig;
import org.jalrenor.xray.client.models.support.SupportedTypesResponse;
import org.jalrenor.xray.client.models.support.XraySupportedPackage;
import org.jalrenor.xray.client.models.support.XraySupportedType;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps lowercase repository types to their supported extensions. The map is filled from Xray and
 * mirrored to a JSON file, which is used when Xray cannot be reached.
 */
public class XraySupportedTypesHandlerImpl implements XraySupportedTypesHandler {

    private static final Logger log = LoggerFactory.getLogger(XraySupportedTypesHandlerImpl.class);

    private XrayHttpClient xrayHttpClient;
    private ConcurrentMap<String, XraySupportedType> supportedTypesCache = Maps.newConcurrentMap();
    private String cacheFolder;

    public XraySupportedTypesHandlerImpl(XrayHttpClient xrayHttpClient, XraySupportedTypesConfig config) {
        this.xrayHttpClient = xrayHttpClient;
        this.cacheFolder = config.getCacheFolder();
    }

    /**
     * Extract file name from the path. Return true if a supported type is found to match the file's name or extension.
     * @param repoType - Artifactory's repository type
     * @param path - Artifact path
     *
     * @return - true if Xray supports this file
     */
    @Override
    public boolean isArtifactSupportedByXray(String repoType, String path) {
        // An empty cache makes every check false and logs an error on each call.
        if (isEmpty(true)) {
            return false;
        }
        // Keys are lowercased on load, so the lookup must lowercase too. A null repoType throws
        // here.
        repoType = repoType.toLowerCase();
        XraySupportedType extensions = supportedTypesCache.get(repoType);
        if (extensions == null || extensions.getExtensions() == null) {
            log.trace("Couldn't find any supported extensions for repo type {}", repoType);
            return false;
        }
        return checkMatchedExtension(path, extensions);
    }

    /**
     * This procedure matches the file name or extension according to what's returned from Xray about the suffix of
     * the supported file. The suffix is usually the extension (like jar, tar) but it can be a complete filename
     * (like maven-metadata.xml).
     * @param path - the target file's path
     * @param extensions - the package types and their supported extensions
     * @return - true if the file matches one of the extension specifications
     */
    static boolean checkMatchedExtension(String path, XraySupportedType extensions) {
        // Extensions are lowercased on load, so matching ignores case. For example, "Foo.JAR"
        // matches "jar".
        String filename = PathUtils.getFileName(path);
        String lowerCaseFilename = filename.toLowerCase();
        return extensions.getExtensions().stream()
                .anyMatch(it -> isMatch(lowerCaseFilename, it));
    }

    private static boolean isMatch(String lowerCase, XraySupportedPackage it) {
        // File entries need the exact name. Other entries match on raw text suffix, so "jar"
        // matches "a.jar" and also "ajar".
        return it.isFile() && StringUtils.equals(lowerCase, it.getExtension()) ||
                // Not a full file name
                // if not file then try to match the extension (this also allows for a general file with an extension)
                !it.isFile() && StringUtils.endsWith(lowerCase, it.getExtension());
    }

    /**
     * Return true if this package type is supported by Xray
     * @param repoType - Artifactory's repository type
     *
     * @return - true if Xray supports this package type
     */
    public boolean isRepoTypeSupportedByXray(String repoType) {
        if (isEmpty(true)) {
            return false;
        }
        repoType = repoType.toLowerCase();
        XraySupportedType extensions = supportedTypesCache.get(repoType);
        if (extensions == null || extensions.getExtensions() == null) {
            log.trace("Repo type {} is not supported by Xray", repoType);
            return false;
        }
        return true;
    }

    /**
     * Return supported file or package extensions of given package type. The type taken from Artifactory's
     * repositories configuration
     * @param repoType - The package type as configured in Artifactory repository
     * @param file - true if requested package is of file, false to get package extensions
     *
     * @return Set of supported extensions by Xray
     */
    public Set<String> getXraySupportedExtensionsPerRepoType(String repoType, boolean file) throws IllegalArgumentException {
        // Unlike the checks above, an unknown type throws instead of returning false, and an empty
        // cache is not reported separately.
        repoType = repoType.toLowerCase();
        XraySupportedType extensions = supportedTypesCache.get(repoType);

        if (extensions == null || extensions.getExtensions() == null) {
            log.warn("Couldn't find any supported extensions for repo type {}", repoType);
            throw new IllegalArgumentException("Repository type '" + repoType + "' is not supported by Xray");
        }
        // True returns the full-file-name entries and false returns the extension entries.
        // Duplicates collapse in the set.
        return extensions.getExtensions().stream()
                .filter(ext -> file == ext.isFile())
                .map(XraySupportedPackage::getExtension)
                .collect(Collectors.toSet());
    }

    @Override
    public void reset(boolean shouldReload) {
        // If the reload fails, the cache stays empty and every check returns false until a later
        // reload succeeds.
        supportedTypesCache.clear();
        reloadSupportedTypesCache(shouldReload);
    }

    @Override
    public void reloadConfig(XraySupportedTypesConfig config) {
        // Affects only later saves and loads. The current cache is kept.
        cacheFolder = config.getCacheFolder();
    }

    @Override
    public boolean isEmpty(boolean printLog) {
        if (supportedTypesCache.isEmpty()) {
            if (printLog) {
                log.error("Xray supported types cache is empty.");
            }
            return true;
        }
        return false;
    }

    /**
     * Obtain supported types from Xray (or from the local cache file) and place them into the cache
     *
     * @param isAlive - whether to query Xray before falling back to the local cache file
     * @return - true if valid supported types were obtained
     */
    @Override
    public boolean reloadSupportedTypesCache(boolean isAlive) {
        SupportedTypesResponse response = getSupportedTypesFromXrayOrFile(isAlive);
        // An invalid or empty result leaves the previous cache untouched.
        if (!isXrayResponseValid(response)) {
            return false;
        }
        // The trace runs before lowercasing, so it logs the case as received. Types and extensions
        // are lowercased in place on the response objects. If two types become equal after
        // lowercasing, toMap throws IllegalStateException.
        Map<String, XraySupportedType> result = response.getSupportedPackageTypes().stream()
                .peek(this::printTraceSupportedTypes)
                .peek(type -> type.setType(type.getType().toLowerCase()))
                .peek(type -> {
                    if (type.getExtensions() != null) {
                        type.getExtensions().forEach(ext -> ext.setExtension(ext.getExtension().toLowerCase()));
                    }
                })
                .collect(Collectors.toMap(XraySupportedType::getType, type -> type));

        log.debug("Obtained {} supported types from Xray", result.size());
        log.trace("Cache is: {}", result.values());
        supportedTypesCache = new ConcurrentHashMap<>(result);
        return true;
    }

    private SupportedTypesResponse getSupportedTypesFromXrayOrFile(boolean isAlive) {
        boolean shouldLoadFromFile = true;
        SupportedTypesResponse response = null;

        // When isAlive is false Xray is not contacted and the file is read directly.
        if (isAlive) {
            response = getSupportedTypesFromXray();
            // A failed request, including a transport error, leaves shouldLoadFromFile true.
            if (response.requestSucceeded()) {
                if (isXrayResponseValid(response)) {
                    // Only a valid reply overwrites the file, so a bad reply never replaces the
                    // last good copy.
                    saveSupportedTypesToFile(response);
                    shouldLoadFromFile = false;
                } else {
                    // If types from Xray are not valid
                    shouldLoadFromFile = true;
                }
            }
        }

        if (shouldLoadFromFile) {
            if (response != null){
                log.warn("Failed to obtain supported types from Xray: {}, trying to retrieve from local cache file", response.statusMessage());
            } else {
                log.warn("Failed to obtain supported types from Xray: server is unavailable, trying to retrieve from local cache file");
            }
            // If response is null or does not succeed => Xray is unavailable.
            response = loadTypesFromFile();
        }
        return response;
    }

    private void printTraceSupportedTypes(XraySupportedType type) {
        if (type.getExtensions() == null) {
            return;
        }
        type.getExtensions().stream()
                .map(XraySupportedPackage::getExtension)
                .forEach(ext -> log.trace("Adding supported types to cache: '{}':'{}'",type.getType(), ext));

    }

    private boolean isXrayResponseValid(SupportedTypesResponse supportedTypesResponse) {
        if (supportedTypesResponse == null) {
            log.warn("Failed to obtain supported types from Xray: no types found");
            return false;
        }
        List<XraySupportedType> supportedTypes = supportedTypesResponse.getSupportedPackageTypes();
        if (CollectionUtils.isEmpty(supportedTypes)) {
            log.warn("Failed to obtain supported types from Xray: list is empty");
            return false;
        }
        return true;
    }

    private void saveSupportedTypesToFile(SupportedTypesResponse types) {
        if(StringUtils.isEmpty(cacheFolder)){
            log.error("No cache file path to save supported types to is configured");
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        // Properties that hold default values are left out of the written file.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        File supportedTypesFile = new File(cacheFolder, "supported_types.json");

        try {
            FileUtils.forceMkdir(new File(cacheFolder));
            byte[] newArr = mapper.writeValueAsString(types).getBytes();
            // Replaces the whole file, using the platform default charset. A write failure is only
            // logged, and the cache is still updated from the reply.
            Files.write(supportedTypesFile.toPath(), newArr, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            log.trace("Saved supported types to cache at {}", supportedTypesFile.getAbsoluteFile());
        } catch (IOException e) {
            log.error("Failed to write types to cache to file {} : {}", cacheFolder, e.getMessage());
            log.debug("Failed to write types to cache to file {} : {}", cacheFolder, e);
        }
    }

    @Nonnull
    private SupportedTypesResponse loadTypesFromFile() {
        // Never returns null. A missing folder, a missing file or unreadable JSON each yield an
        // empty response, which the validity check rejects.
        SupportedTypesResponse supportedTypes = new SupportedTypesResponse();
        if(StringUtils.isEmpty(cacheFolder)){
            log.error("No file path to load supported types is configured");
            return supportedTypes;
        }
        File supportedTypesFile = new File(cacheFolder, "supported_types.json");
        if (!supportedTypesFile.exists()) {
            log.warn("Supported types file doesn't exist at cache: {}", supportedTypesFile.getAbsoluteFile());
        } else {
            try (InputStream in = new FileInputStream(supportedTypesFile)) {
                supportedTypes = XrayJsonUtil.mapDataToModel(in, SupportedTypesResponse.class);
                log.trace("Loaded supported types from cache at {}", supportedTypesFile.getAbsoluteFile());
            } catch (IOException e) {
                log.error("Failed to load types from file {} : {}", cacheFolder, e.getMessage());
                log.debug("Failed to load types from file {} : {}", cacheFolder, e);
            }
        }
        return supportedTypes;
    }


    private SupportedTypesResponse getSupportedTypesFromXray() {
        XrayHttpRequest request = new XrayHttpRequest.XrayRequestBuilder("/api/v1/supportedTechnologies")
                .responseType(SupportedTypesResponse.class).build();
        SupportedTypesResponse response;
        try {
            response = xrayHttpClient.get(request);
        } catch (IOException e) {
            log.error("Failed to retrieve supported types: {}", e.getMessage());
            log.debug("", e);
            // A transport error becomes a failed response so the caller falls back to the file.
            response = new SupportedTypesResponse() {{
                setRequestSuccess(false);
            }};
        }
        return response;
    }
}
