/*
 * Produces npm version metadata for a tarball artifact. Lookups run in order: an in-memory cache,
 * then a stored version-metadata file found through npm attributes on the artifact, and last the
 * gzipped tar itself, whose package.json is parsed and whose binding.gyp and server.js entries add
 * default scripts. Metadata read from the tarball has its version filtered, is written back as a
 * version-metadata file, is recorded as artifact attributes and is put in the cache, so later
 * calls can stop at one of the first two lookups. Everything runs with the work context switched
 * to system mode for the whole call.
 */
package org.jalrenor.repomd.npm;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.cache.NpmMetadataCache;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.jalrenor.repomd.util.CollectionUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmMetadataExtractor
        implements PackageMetadataExtractor<NpmWorkContext, NpmMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(NpmMetadataExtractor.class);

    /**
     * Shared by all instances and configured once in the static block below.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Parsing package.json straight from the tar stream must not close that stream, or the
        // entry loop could not move on to later entries.
        mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
    }

    @Override
    public NpmMetadata extract(Repo<NpmWorkContext> repo, Artifact artifact) {
        // Cleared in the finally block, so system mode never outlives the call, even when read
        // throws.
        repo.getWorkContext().setSystem();
        try {
            return extractAsSystem(repo, artifact);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private NpmMetadata extractAsSystem(Repo<NpmWorkContext> repo, Artifact artifact) {
        NpmMetadata cachedMetadata = readFromCache(repo, artifact);
        if (cachedMetadata != null) {
            log.debug("Returning the cached npm version metadata for artifact '{}'", artifact.getPath());
            return cachedMetadata;
        }

        NpmMetadata npmMetadata = read(repo, artifact);
        // Only freshly read metadata is filtered. Cached results come back as they were stored,
        // and they were stored after this step.
        npmMetadata.version = NpmUtils.filterVersion(npmMetadata.version);
        writeToCache(npmMetadata, repo, artifact);
        return npmMetadata;
    }

    private NpmMetadata readFromCache(Repo<NpmWorkContext> repo, Artifact artifact) {
        // The in-memory cache is tried first; the stored-file fallback below is used only on a
        // miss.
        NpmMetadata npmMetadataFromCache = getNpmMetadataFromCache(repo, artifact);
        if (npmMetadataFromCache != null) {
            return npmMetadataFromCache;
        }

        // try to read cached version that exists as file
        String packageName = repo.getAttribute(artifact.getPath(), "npm.name");
        String packageVersion = repo.getAttribute(artifact.getPath(), "npm.version");
        String packageDescription = repo.getAttribute(artifact.getPath(), "npm.description");
        String packageKeywords = repo.getAttribute(artifact.getPath(), "npm.keywords");

        // All four attributes must be non-blank. writeToCache stores "no_content" for a missing
        // description or keywords, so an artifact processed earlier still passes this check.
        if (!StringUtils.isBlank(packageName) && !StringUtils.isBlank(packageVersion) &&
                !StringUtils.isBlank(packageDescription) && !StringUtils.isBlank(packageKeywords)) {
            String versionMetadataPath = NpmUtils.getVersionMetadataPath(packageName, packageVersion);
            if (repo.exists(versionMetadataPath)) {
                try (InputStream stream = repo.read(versionMetadataPath)) {
                    NpmMetadata npmMetadata = mapper.readValue(stream, NpmMetadata.class);
                    if (npmMetadata != null) {
                        // lastModified is taken from the current artifact, not from the stored
                        // file.
                        npmMetadata.lastModified = artifact.getLastModified();
                        return npmMetadata;
                    }
                } catch (IOException e) {
                    // A read failure is only logged; the method then returns null, so the caller
                    // reads the tarball again.
                    log.error("Unable to read cached version metadata from path '{}': {}",
                            versionMetadataPath, e.getMessage(), e);
                }
            }
            return null;
        } else {
            log.debug("Unable to find one of the Npm properties for '{}'", artifact.getPath());
            return null;
        }
    }

    private NpmMetadata getNpmMetadataFromCache(Repo<NpmWorkContext> repo, Artifact artifact) {
        NpmMetadataCache cache = repo.getWorkContext().getMetadataCache();
        // With no cache configured, this lookup always misses.
        NpmMetadata npmMetadata = cache != null ? cache.get(artifact) : null;
        if (npmMetadata != null) {
            // The cached object is changed in place, so every holder of it sees the new
            // lastModified.
            npmMetadata.lastModified = artifact.getLastModified();
            return npmMetadata;
        }
        return null;
    }

    private NpmMetadata read(Repo<NpmWorkContext> repo, Artifact artifact) {
        log.debug("Preparing to read the npm package.json file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                artifact.getPath(), artifact.getLength(), artifact.getSha1());

        // The repository stream is closed by the outer try, and the tar and gzip wrappers by the
        // inner one.
        try (InputStream stream = repo.<InputStream>read(artifact.getPath())) {
            try (TarArchiveInputStream packageArchiveStream =
                    new TarArchiveInputStream(new GzipCompressorInputStream(stream))) {

                NpmMetadata npmMetadata = null;
                boolean gypFileExist = false;
                boolean serverJsExist = false;

                ArchiveEntry packageArchiveEntry;
                // iterate over the archive to find the 'package.json' file to json parse it for the npm metadata
                while ((packageArchiveEntry = packageArchiveStream.getNextTarEntry()) != null) {
                    final String entryName = packageArchiveEntry.getName();
                    String pureEntryName = PathUtils.stripFirstPathElement(entryName);
                    if ("package.json".equals(pureEntryName)
                            && packageArchiveStream.canReadEntryData(packageArchiveEntry)) {
                        // If the archive holds more than one matching package.json, the last one
                        // parsed wins.
                        npmMetadata = extractPackageMetadata(repo, artifact, packageArchiveStream);
                    }
                    //Handle binding.gyp and server.js
                    else if ("binding.gyp".equals(pureEntryName)) {
                        gypFileExist = true;
                    } else if ("server.js".equals(pureEntryName)) {
                        serverJsExist = true;
                    }
                }
                // Fill the script object with additional static default if no script exist
                fillScriptDefaults(npmMetadata, gypFileExist, serverJsExist);

                // An archive without a readable package.json gives an empty NpmMetadata, not null.
                return npmMetadata != null ? npmMetadata : new NpmMetadata();
            }
        } catch (IOException e) {
            log.error("Unable to find or parse correctly the package archive ('package.json') within the tarball" +
                    " content: {}", e.getMessage(), e);
            // The IOException is wrapped unchecked, and extract's finally still clears system
            // mode.
            throw new RuntimeException(e);
        } finally {
            log.debug("Finished reading the artifact '{}' for npm version metadata", artifact.getPath());
        }
    }

    /**
     * Parses the package.json file into its Java representation.
     *
     * @param repo                 The repository containing the artifact
     * @param artifact             The metadata parent artifact
     * @param packageArchiveStream The package.json archive descriptor stream to parse
     * @return Java representation of the NPM package.json file, or an empty one if it can't be parsed
     * @throws IOException if reading the archive stream fails
     */
    private NpmMetadata extractPackageMetadata(Repo<NpmWorkContext> repo,
            Artifact artifact, TarArchiveInputStream packageArchiveStream) throws IOException {
        try {
            // TarArchiveInputStream ends reads at the end of the current entry, so the mapper sees
            // only package.json's bytes.
            NpmMetadata npmMetadata = mapper.readValue(packageArchiveStream, NpmMetadata.class);
            return enrichMetadata(repo, artifact, npmMetadata);
        } catch (JsonParseException e) {
            log.error("Unable to parse package.json file for artifact {} due to an unrecognized property. " +
                    "Moving on to next one", artifact.getPath());
            log.debug("", e);
            // The empty result has no dist, so it carries no shasum or tarball URL.
            return new NpmMetadata();
        }
    }


    private void fillScriptDefaults(NpmMetadata npmMetadata, boolean gypFileExist, boolean serverJsExist) {
        if (npmMetadata != null) {
            // A scripts object is created even when no default gets added, so any parsed
            // package.json leaves with non-null scripts.
            if (npmMetadata.scripts == null) {
                npmMetadata.scripts = JsonNodeFactory.instance.objectNode();
            }
            JsonNode scripts = npmMetadata.scripts;
            // For example, if binding.gyp is present and scripts is {"preinstall":"x"}, no install
            // entry is added. An empty scripts object gets "node-gyp rebuild".
            if (gypFileExist && scripts.get("install") == null && scripts.get("preinstall") == null) {
                ((ObjectNode) scripts).put("install", "node-gyp rebuild");
            }
            // An existing start script is never overwritten, even when server.js is present.
            if (serverJsExist && scripts.get("start") == null) {
                ((ObjectNode) scripts).put("start", "node server.js");
            }
        }
    }

    private NpmMetadata enrichMetadata(Repo<NpmWorkContext> repo, Artifact artifact, NpmMetadata npmMetadata) {
        if (npmMetadata.dist == null) {
            npmMetadata.dist = new NpmMetadata.Dist();
        }
        log.debug("Found version '{}' for package '{}'", npmMetadata.version, npmMetadata.name);
        // The shasum and lastModified come from the stored artifact, whatever package.json
        // declares.
        npmMetadata.dist.shasum = artifact.getSha1();
        npmMetadata.lastModified = artifact.getLastModified();
        // The base URL goes through PathUtils.addTrailingSlash, then the repository id and
        // artifact path are appended with "/" between them.
        npmMetadata.dist.tarball = PathUtils.addTrailingSlash(repo.getWorkContext().getBaseUrl()) +
                repo.getId() + "/" + artifact.getPath();
        return npmMetadata;
    }

    private void writeToCache(NpmMetadata npmMetadata, Repo<NpmWorkContext> repo, Artifact artifact) {
        // save the result package.json within the cached repository in the right structure (cache it!)
        String cachedMetadataPath = NpmUtils.getVersionMetadataPath(npmMetadata.name, npmMetadata.version);
        try (NpmMetadataStream npmMetadataStream = new NpmMetadataStream(
                repo.getWorkContext().getExecutorService(), npmMetadata)) {
            repo.write(cachedMetadataPath, npmMetadataStream);
        } catch (IOException e) {
            // A failed write is only logged. Attributes and the cache are still updated below.
            log.error("Error during writing Npm metadata to:{} due to:{}", cachedMetadataPath, e);
        }

        // Now add some properties on the artifact if it still exists
        String path = artifact.getPath();
        Map<String, String> npmProperties = new HashMap<>();
        // If the artifact is gone by now, no attributes are set and nothing is cached. The
        // metadata file written above remains.
        if (repo.exists(path)) {
            // add standard npm properties
            CollectionUtils.addNotNullPropertyToMap(npmProperties, "npm.name", npmMetadata.name);
            CollectionUtils.addNotNullPropertyToMap(npmProperties, "npm.version", npmMetadata.version);
            CollectionUtils.addNotNullPropertyToMap(npmProperties, "npm.description",
                    StringUtils.isBlank(npmMetadata.description) ? "no_content" : npmMetadata.description.toLowerCase());
            CollectionUtils.addNotNullPropertyToMap(npmProperties, "npm.keywords",
                    npmMetadata.keywords == null ? "no_content" : npmMetadata.keywords);
            if (npmMetadata.license != null) {
                // The work context supplies the attribute key. The license node is stored as its
                // text form.
                String licenseAttributeKey = repo.getWorkContext().licenseAttributeKey();
                CollectionUtils.addNotNullPropertyToMap(npmProperties, licenseAttributeKey, npmMetadata.license.asText());
            }
            repo.setAttributes(path, npmProperties);
            if (log.isDebugEnabled()) {
                log.debug("Setting attributes:{} to path:{}", Joiner.on(",").withKeyValueSeparator("=").join(npmProperties), path);
            }
            NpmMetadataCache cache = repo.getWorkContext().getMetadataCache();
            if (cache != null) {
                // The cache is filled only after the attributes are set, and only when the
                // artifact still exists.
                cache.put(artifact, npmMetadata);
            }
        }
    }
}
