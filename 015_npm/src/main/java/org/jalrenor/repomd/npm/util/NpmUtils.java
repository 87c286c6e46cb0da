/*
 * Static helpers for npm repository metadata. Constants build cache paths under ".npm" and name
 * the attribute keys stored on artifacts. The latest-version logic starts from the "latest" dist
 * tag, adds the most recently modified version when no dist tag points at it, and lets a version
 * strategy choose among those candidates. If nothing comes out, it falls back to the freshest
 * entry. The dist-tag helpers move a tag between artifacts by removing it everywhere in the
 * package before adding it to one version. The remaining helpers derive timestamps, copy
 * package-level fields and normalise version strings.
 */
package org.jalrenor.repomd.npm.util;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.util.fixer.version.VersionFilterExecutor;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NpmUtils {
    private static final Logger log = LoggerFactory.getLogger(NpmUtils.class);

    public static final String CACHE_DIR = ".npm";
    public static final String PACKAGE_CACHE_NAME = "package.json";
    public static final String REPO_CACHE_NAME = "all.json";
    public static final String BINDING_GYP_NAME = "binding.gyp";
    public static final String SERVER_JS_NAME = "server.js";

    public static final String EXTERNAL_DEPENDENCY_DIR = "_external";

    public static final String GIT_REFS = "gitrefs";

    public static final String PROP_NAME = "npm.name";
    public static final String PROP_VERSION = "npm.version";
    public static final String PROP_DESCRIPTION = "npm.description";
    public static final String PROP_KEYWORDS = "npm.keywords";
    public static final String PROP_DEPRECATED = "npm.deprecated";
    public static final String PROP_DISTTAG = "npm.disttag";
    private static final DateTimeFormatter PACKAGE_ENTRY_DATE_FORMAT =
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    public static String getRepoMetadataPath() {
        // Yields ".npm/all.json".
        return CACHE_DIR + "/" + REPO_CACHE_NAME;
    }

    public static String getPackageMetadataPath(String packageName) {
        // For "foo" this yields ".npm/foo/package.json".
        return CACHE_DIR + "/" + packageName + "/" + PACKAGE_CACHE_NAME;
    }

    public static String getVersionMetadataPath(String name, String version) {
        // For name "foo" and version "1.0.0" this yields ".npm/foo/foo-1.0.0.json".
        return CACHE_DIR + "/" + name + "/" + name + "-" + version + ".json";
    }

    @Nullable
    public static NpmMetadata getLatest(List<NpmMetadata> metadata, Map<String, String> distTagsMap) {
        String latest = distTagsMap.get("latest");
        if (StringUtils.isBlank(latest)) return null;

        // Exact string match against the "latest" tag, so "v1.0.0" does not match "1.0.0". Returns
        // null when nothing matches. With duplicates, findAny may return any of them.
        return metadata.stream()
                .filter(m -> latest.equals(m.version))
                .findAny()
                .orElse(null);
    }

    @Nonnull
    public static NpmMetadata updateAndGetLatest(List<NpmMetadata> metadata, NpmWorkContext context, Map<String, String> distTagsMap) {
        // Adapts the context's strategy into a Function so the package-level overload can run with
        // any strategy.
        Function<List<NpmMetadata>, NpmMetadata> getLatestByVersionStrategy = context::getLatestByVersionStrategy;
        return updateAndGetLatest(metadata, distTagsMap, getLatestByVersionStrategy);
    }

    /**
     * Retrieves the latest package version according to the given npmMetadataList and dist tags
     *<p>
     * If the dist tag version does not exist in the list, the version strategy picks the latest among the candidates
     *
     * @param metadata Npm metadata of the virtual repo latest package version to retrieve.
     * @param distTagsMap map of dist tags and their corresponding version
     * @return The package with latest dist tag attribute, if the version does not exist in metadata, will return one of the existing package, This method will not retrieve {@code null}
     * @throws RuntimeException If the list of metadata is empty
     */
    @Nonnull
    static NpmMetadata updateAndGetLatest(List<NpmMetadata> metadata, Map<String, String> distTagsMap, Function<List<NpmMetadata>, NpmMetadata> getLatestByVersionStrategy) {
        if (metadata.isEmpty()) {
            throw new RuntimeException("Failed precondition. List argument metadata must not be empty");
        }

        // The strict pick can still be null, for example when the strategy returns null for its
        // candidates.
        NpmMetadata latestNpmMetadataStrict = getLatestStrict(metadata, distTagsMap, getLatestByVersionStrategy);

        if (latestNpmMetadataStrict != null){
            return latestNpmMetadataStrict;
        }

        // Fallback: the entry with the largest lastModified. The input list is known to be
        // non-empty at this point.
        NpmMetadata freshestMetaDataModifiedAsLatest = metadata.stream()
                .max(Comparator.comparingLong(a -> a.lastModified))
                .orElse(null);

        if (freshestMetaDataModifiedAsLatest != null) return freshestMetaDataModifiedAsLatest;

        // Before throwing, the message lists every entry as name@version plus its tags.
        String msg = getDebugCandiates(metadata);
        String errorMsg = "Unexpected null calling get Latest by:" + msg;
        log.error(errorMsg);
        throw new RuntimeException(errorMsg);
    }

    @Nullable
    private static NpmMetadata getLatestStrict(List<NpmMetadata> metadata, Map<String, String> distTagsMap, Function<List<NpmMetadata>, NpmMetadata> getLatestByVersionStrategy) {
        List<NpmMetadata> candidates = getLatestCandidates(metadata, distTagsMap, getLatestByVersionStrategy);

        if (candidates.isEmpty()) return null;

        // The strategy decides between the dist-tag match and the freshest untagged entry added by
        // getLatestCandidates.
        return getLatestByVersionStrategy.apply(candidates);
    }

    public static void addDistTagPropertyToPackage(String packageName, String packageVersion, String tag, Repo<NpmWorkContext> repo) {
        // Removal must run first. Adding first would let the removal search find the newly tagged
        // artifact and strip the tag again. The order leaves the tag on the requested version
        // only.
        findAndRemoveDistTagValuesFromPackages(packageName, tag, repo);
        findAndAddDistTagProperty(packageName, packageVersion, tag, repo);
    }

    public static Artifact findAndAddDistTagProperty(String packageName, String version, String tagToAdd, Repo<NpmWorkContext> repo) {
        // Tries a direct path lookup first and only falls back to an attribute search when that
        // returns null.
        Artifact npmArtifact = tryToRetrieveArtifact(repo, packageName, version);
        if (npmArtifact != null) {
            repo.addAttribute(npmArtifact.getPath(), PROP_DISTTAG, tagToAdd);
            return npmArtifact;
        }
        return findArtifactAndAddTag(packageName, version, tagToAdd, repo);
    }

    private static Artifact findArtifactAndAddTag(String packageName, String version, String tagToAdd, Repo<NpmWorkContext> repo) {
        Artifact artifact = null;
        Iterable<Artifact> artifactsToAddProperty = repo.findArtifacts(ImmutableMap.of(
                        PROP_NAME, packageName,
                        PROP_VERSION, version));

        Iterator<Artifact> artifactIterator = artifactsToAddProperty.iterator();

        if (artifactIterator.hasNext()) {
            // Only the first search hit gets the tag. Any further hits are reported but left
            // untagged.
            artifact = artifactIterator.next();
            repo.addAttribute(artifact.getPath(), PROP_DISTTAG, tagToAdd);
        }
        if (artifactIterator.hasNext()) {
            // Iterates the search result a second time to count and list every match for the log.
            List<Artifact> artifacts = Lists.newArrayList(artifactsToAddProperty);
            log.warn("Expected to find only one artifact with npm.name property:{} and npm.version property:{}, But found:{}, Setting {} property only on: {}, Note: Replication of this artifact will not replicate his tags",
                    packageName, version, artifacts.size(), PROP_DISTTAG, artifacts.get(0));

            log.debug("Similar artifacts found at:{}", getRepoPathsFromListOfArtifacts(artifacts));
        }
        return artifact;
    }

    @Nullable
    private static Artifact tryToRetrieveArtifact(Repo<NpmWorkContext> repo, String packageName, String version) {
        // For "foo" and "1.0.0" this builds "foo/-foo-1.0.0.tgz".
        String approximatePathForArtifact = packageName + "/-" + packageName + "-" + version + ".tgz";
        return repo.artifact(approximatePathForArtifact);
    }

    public static List<Artifact> findAndRemoveDistTagValuesFromPackages(String
                                                                                packageName, String distTagToRemove, Repo<NpmWorkContext> repo) {
        // Matches artifacts of this package that currently carry this tag value.
        Iterable<Artifact> artifactsWithSameTagProp = repo.findArtifacts(ImmutableMap.of(
                PROP_DISTTAG, distTagToRemove,
                PROP_NAME, packageName));

        for (Artifact artifact : artifactsWithSameTagProp) {
            // Removes only this tag value and leaves other dist tags on the artifact.
            repo.removeAttribute(artifact.getPath(), PROP_DISTTAG, distTagToRemove);
        }

        // Built by iterating the same Iterable again, after the removals.
        return Lists.newArrayList(artifactsWithSameTagProp);
    }

    private static String getRepoPathsFromListOfArtifacts(List<Artifact> artifactsToAddProperty) {
        StringBuilder stringBuilder = new StringBuilder("[");
        artifactsToAddProperty.forEach(artifact -> {
            // Leaves a trailing ", " before the closing bracket, for example "[a, b, ]".
            stringBuilder.append(artifact.getPath()).append(", ");
        });

        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    private static List<NpmMetadata> getLatestCandidates(List<NpmMetadata> metadata, Map<String, String> distTagsMap, Function<List<NpmMetadata>, NpmMetadata> getLatestByVersionStrategy) {
        String latest = distTagsMap.get("latest");
        List<NpmMetadata> candidates = metadata.stream()
                .filter(m -> (latest != null) && latest.equals(m.version))
                .collect(Collectors.toList());

        if (candidates.isEmpty()) {
            // With no tag match, the strategy's pick over the whole list becomes the sole
            // candidate. The strategy receives the caller's list itself, so any in-place change it
            // makes is visible to the later steps here.
            candidates.add(getLatestByVersionStrategy.apply(metadata));
        }

        //in case tag does not maintain the freshness of metadata, we will double check against the most recently modified item in metadata
        NpmMetadata lastPublished = metadata.stream()
                .sorted((a, b) -> -1 * Long.compare(a.lastModified, b.lastModified))
                .findFirst()
                .orElse(null);

        // Example: "latest" is 1.0.0 (t=100) and 1.1.0 (t=200) is untagged, so the candidates are
        // [1.0.0, 1.1.0]. If 1.1.0 carried a "next" tag, only 1.0.0 would remain.
        if (lastPublished != null && !distTagsMap.values().contains(lastPublished.version)) {
            candidates.add(lastPublished);
        }
        return candidates;
    }

    private static String getDebugCandiates(List<NpmMetadata> candidates) {
        return candidates.stream()
                .map(it -> String.format("%s@%s %s", it.name, it.version, it.tags == null ? "" : it.tags.toString()))
                .collect(Collectors.toList())
                .toString();
    }

    public static NpmMetadata getLastModified(List<NpmMetadata> metadata) {
        // Throws NoSuchElementException on an empty list.
        return Collections.max(metadata, Comparator.comparingLong(o -> o.lastModified));
    }

    public static NpmMetadata getFirstCreated(List<NpmMetadata> metadata) {
        // Uses lastModified as the age measure, so "first created" means the smallest
        // lastModified. Throws on an empty list.
        return Collections.min(metadata, Comparator.comparingLong(o -> o.lastModified));
    }

    public static List<NpmMetadata> getNpmMetadataWithLastModified(NpmPackageMetadata npmPackageMetadata) {
        // The list is new, but its elements are the package's own metadata objects, so setting
        // lastModified changes them in place.
        ArrayList<NpmMetadata> metadataList = Lists.newArrayList(npmPackageMetadata.versions.map.values());
        for (NpmMetadata metadata : metadataList) {
            // Each version is looked up by its exact version string in the package's time map.
            String lastModified = npmPackageMetadata.time.getMap().get(metadata.version);
            DateTime date = PACKAGE_ENTRY_DATE_FORMAT.parseDateTime(lastModified);
            metadata.lastModified = date.getMillis();
        }
        return metadataList;
    }

    @SuppressWarnings("Duplicates")
    public static void mergeGeneralFieldsFromLatestVersion(NpmPackageMetadata npmPackageMetadata,
                                                           NpmMetadata latestNpmMetadata) {
        // id and name are both taken from the version's name.
        npmPackageMetadata.id = latestNpmMetadata.name;
        npmPackageMetadata.name = latestNpmMetadata.name;
        npmPackageMetadata.description = latestNpmMetadata.description;
        npmPackageMetadata.maintainers = latestNpmMetadata.maintainers;
        npmPackageMetadata.author = latestNpmMetadata.author;
        npmPackageMetadata.repository = latestNpmMetadata.repository;
        npmPackageMetadata.homepage = latestNpmMetadata.homepage;
        npmPackageMetadata.keywords = latestNpmMetadata.keywords;
        npmPackageMetadata.contributors = latestNpmMetadata.contributors;
        npmPackageMetadata.bugs = latestNpmMetadata.bugs;
        npmPackageMetadata.license = latestNpmMetadata.license;
    }

    public static boolean isNameAndVersionValid(NpmMetadata md) {
        if (StringUtils.isNotBlank(md.name) && StringUtils.isNotBlank(md.version)) {
            try {
                // Validates the cleaned form, so "v1.0.0" counts as valid. Only ParseException is
                // caught, so other runtime exceptions propagate.
                String version = cleanVersion(md.version);
                Version.valueOf(version);
                return true;
            } catch (ParseException e) {
                log.warn("Failed validating version: '{}' of package: '{}': {}", md.version, md.name, e.getMessage());
                log.debug("Error encountered while parsing name or version", e);
                return false;
            }
        }
        return false;
    }

    public static String cleanVersion(String version) {
        version = StringUtils.trim(version);
        // The greedy first group takes leading '=' and 'v' characters, but backtracking leaves at
        // least one character for group 2. So "=v1.2.3" gives "1.2.3" and "vv" gives "v".
        Pattern compile = Pattern.compile("([=v]*)(.+)");
        Matcher matcher = compile.matcher(version);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return version;
    }

    public static String filterVersion(String version) {
        // Null is passed through unchanged.
        if (version != null) {
            return VersionFilterExecutor.executeFilters(version);
        }
        return null;
    }
}
