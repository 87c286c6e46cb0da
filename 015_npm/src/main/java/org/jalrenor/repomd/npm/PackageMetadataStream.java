package org.jalrenor.repomd.npm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.util.ISO8601Utils;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.model.NpmArtifactWrapper;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.jalrenor.repomd.npm.util.NpmVersionTags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code PackageMetadataStream} is an implementation of {@link OutputToInputStream}.
 * It streams the package metadata JSON as it is being written.
 */
public class PackageMetadataStream extends OutputToInputStream {
    private static final Logger log = LoggerFactory.getLogger(PackageMetadataStream.class);
    private static final String LATEST_TAG = "latest";
    private final List<NpmMetadata> metadata;
    private final Repo<NpmWorkContext> repo;
    private final NpmPackageMetadata existingPackageMetadata;
    private final Map<String, String> currentTags;
    private final Map<String, String> detachedTags;
    private final Map<String, NpmVersionTags> pathToTags;
    private final List<NpmArtifactWrapper> npmArtifacts;

    public PackageMetadataStream(Repo<NpmWorkContext> repo, NpmPackageMetadata existingPackageMetadata,
                                 List<NpmMetadata> metadata, Map<String, String> mapOfTags,
                                 Map<String, NpmVersionTags> pathToTags, List<NpmArtifactWrapper> npmArtifacts,
                                 Map<String, String> detachedTags) {
        // The base stream is built on the work context's executor.
        super(repo.getWorkContext().getExecutorService());

        this.metadata = metadata;
        this.repo = repo;
        this.existingPackageMetadata = existingPackageMetadata;
        this.currentTags = mapOfTags;
        this.detachedTags = detachedTags;
        this.pathToTags = pathToTags;
        this.npmArtifacts = npmArtifacts;
    }

    /**
     * Any failure is logged and rethrown, so the reader of the stream gets an IOException.
     */
    @Override
    protected void write(OutputStream sink) throws IOException {
        try {
            writeInternal(sink);
        } catch (Exception e) {
            log.error("Failed write ", e);
            throw e;
        }
    }

    private void writeInternal(OutputStream sink) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();

        // Closing the generator flushes the buffered JSON and, with Jackson's default settings,
        // closes the sink too.
        try (JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8)) {
            // The mapper shares the factory, so writeObject serializes through it.
            ObjectMapper mapper = new ObjectMapper(jsonFactory);

            jsonGenerator
                    .setCodec(mapper)
                    .useDefaultPrettyPrinter();

            // This is null when there is no metadata, and writeObject then emits the JSON literal
            // null.
            NpmPackageMetadata npmMetadata = buildGroupMetadata();
            jsonGenerator.writeObject(npmMetadata);
        }
    }

    /**
     * Returns null for null or empty metadata. The order matters: tags are consolidated before the
     * latest version is resolved against them, and the latest tag is applied after general fields
     * are merged.
     */
    NpmPackageMetadata buildGroupMetadata() {
        if (metadata == null || metadata.isEmpty()) {
            return null;
        }
        // Keeping the rest of description fields from latest package, not only versions and tags.
        NpmPackageMetadata npmPackageMetadata = new NpmPackageMetadata();
        // This shares the existing distTags object, so the later tag edits also change
        // existingPackageMetadata. When there is none, the constructor's default distTags must be
        // non-null.
        if (existingPackageMetadata != null) {
            npmPackageMetadata.distTags = existingPackageMetadata.distTags;
        }

        consolidateVersions(npmPackageMetadata);
        consolidateDistTags(npmPackageMetadata);

        // Must run after consolidateDistTags so it sees the current tag set.
        NpmMetadata latestNpmMetadata = NpmUtils.updateAndGetLatest(metadata, repo.getWorkContext(), npmPackageMetadata.distTags.getMap());
        NpmUtils.mergeGeneralFieldsFromLatestVersion(npmPackageMetadata, latestNpmMetadata);

        handleLatestTag(npmPackageMetadata, latestNpmMetadata);
        setMetadataTimeInfo(npmPackageMetadata);

        return npmPackageMetadata;
    }

    private void consolidateVersions(NpmPackageMetadata npmPackageMetadata) {
        for (NpmMetadata npmMetadata : metadata) {
            npmMetadata.id = npmMetadata.name + '@' + npmMetadata.version;
            // A duplicate version overwrites the earlier entry.
            npmPackageMetadata.versions.map.put(npmMetadata.version, npmMetadata);
        }
    }

    private void consolidateDistTags(NpmPackageMetadata npmPackageMetadata) {
        // Making sure we have only current tags info in the parsed package metadata dist tags, and add the rest of the tags
        npmPackageMetadata.distTags.getMap().keySet().removeAll(detachedTags.keySet());
        npmPackageMetadata.distTags.getMap().putAll(currentTags);
    }

    private void handleLatestTag(NpmPackageMetadata npmPackageMetadata, NpmMetadata latestNpmMetadata) {
        // Set the latest tag when the dist tags have none or when no current tags were given
        String latestVersion;
        // With no current tags, containsKey below is false, so latest always falls back to the
        // resolved latest version. When latest exists and current tags were given, artifact
        // properties stay untouched.
        if (!npmPackageMetadata.distTags.getMap().containsKey(LATEST_TAG) || currentTags.isEmpty()) {
           if (currentTags.containsKey(LATEST_TAG)) {
                npmPackageMetadata.distTags.add(LATEST_TAG, currentTags.get(LATEST_TAG));
                latestVersion = currentTags.get(LATEST_TAG);
            } else {
                npmPackageMetadata.distTags.add(LATEST_TAG, latestNpmMetadata.version);
                latestVersion= latestNpmMetadata.version;
            }
            // Artifact properties change only when the latest tag was set here.
            addLatestTagAsProperty(latestVersion);
        }
    }

    private void setMetadataTimeInfo(NpmPackageMetadata npmPackageMetadata) {
        NpmMetadata lastModifiedNpmMetadata = NpmUtils.getLastModified(metadata);
        NpmMetadata firstCreatedNpmMetadata = NpmUtils.getFirstCreated(metadata);
        npmPackageMetadata.time.add("modified", formatDate(lastModifiedNpmMetadata));
        npmPackageMetadata.time.add("created", formatDate(firstCreatedNpmMetadata));
        // Each version gets its own time entry, keyed by the version string.
        for (NpmMetadata npmMetadata : metadata) {
            npmPackageMetadata.time.add(npmMetadata.version, formatDate(npmMetadata));
        }
    }

    /**
     * This also clears the artifact that receives the tag again. If no artifact matches
     * latestVersion, latest ends up removed everywhere and set nowhere.
     */
    private void addLatestTagAsProperty(String latestVersion) {
        // Remove the latest tag property from every artifact holding it, then set it on the artifact of the latest version
        pathToTags.entrySet().stream()
                .filter(entry -> entry.getValue().getTags().contains(LATEST_TAG))
                .forEach(entry -> repo.removeAttribute(entry.getKey(), "npm.disttag", LATEST_TAG));
        // Only the first artifact with that version is tagged.
        Optional<String> npmArtifactPathToAddLatestTag = npmArtifacts.stream()
                .filter(npmArtifact -> latestVersion.equals(npmArtifact.getPackageVersion()))
                .findFirst()
                .map(npmArtifactWrapper -> npmArtifactWrapper.getArtifact().getPath());
        npmArtifactPathToAddLatestTag.ifPresent(path -> repo.addAttribute(path, "npm.disttag", LATEST_TAG));
    }

    /**
     * Formats in UTC with milliseconds, e.g. lastModified 0 gives "1970-01-01T00:00:00.000Z".
     */
    private String formatDate(NpmMetadata latestNpmMetadata) {
        return ISO8601Utils.format(new Date(latestNpmMetadata.lastModified), true);
    }
}
