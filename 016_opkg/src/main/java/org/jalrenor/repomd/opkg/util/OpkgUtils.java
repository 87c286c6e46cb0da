/*
 * Static helpers that find .ipk artifacts in a repo and pair each with package metadata. Both
 * public lookups build an artifact list and hand it to one private step, which keeps only existing
 * artifacts, converts them through a transformer backed by the shared metadata cache, and drops
 * null results. The paired artifacts can then be reduced to a metadata list, grouped by folder, or
 * written out as a stamps listing.
 */
package org.jalrenor.repomd.opkg.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithMetadata;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithMetadataTransformer;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.jalrenor.repomd.opkg.extractor.OpkgMetadataExtractor;
import org.jalrenor.repomd.util.PathUtils;

public final class OpkgUtils {

    private OpkgUtils() {
    }

    public static List<DpkgMetadata> uniqueSortedMetadataListFromArtifacts(Collection<ArtifactWithMetadata> ipks) {
        // Metadata is pulled out in the collection's iteration order; removing duplicates and
        // sorting is left to DpkgUtils.
        List<DpkgMetadata> dirtyList = ipks.stream().map(ArtifactWithMetadata::getMetadata).collect(Collectors.toList());
        return DpkgUtils.uniqueSortedMetadataList(dirtyList);
    }

    public static List<ArtifactWithMetadata> getAllOpkgArtifactsFromPath(Repo<OpkgRepoWorkContext> repo,
                                                                         DpkgPackagesMetadataCache cache, String path) {
        // The caller's path is the search root, and only names matching *.ipk are returned.
        List<Artifact> artifacts = Lists.newArrayList(repo.findArtifacts(path, "*.ipk"));
        return getArtifactWithPackageMetadata(repo, cache, artifacts);
    }

    // Groups all .ipk artifacts of the repo by their parent folder path
    public static Multimap<String, ArtifactWithMetadata> getAllOpkgArtifactsPathMappingForRepo(Repo<OpkgRepoWorkContext> repo,
                                                                                               DpkgPackagesMetadataCache cache) {
        // A HashMultimap keeps a set per key, so an equal artifact added twice under the same
        // folder is stored once, and key order is not kept.
        Multimap<String, ArtifactWithMetadata> multimap = HashMultimap.create();
        // Passing "**" as the path searches the whole repo rather than one folder.
        List<Artifact> artifacts = Lists.newArrayList(repo.findArtifacts("**", "*.ipk"));
        List<ArtifactWithMetadata> existingWithMeta = getArtifactWithPackageMetadata(repo, cache, artifacts);
        for (ArtifactWithMetadata artifact : existingWithMeta) {
            multimap.put(PathUtils.getParent(artifact.getArtifact().getPath()), artifact);
        }
        return multimap;
    }

    private static List<ArtifactWithMetadata> getArtifactWithPackageMetadata(Repo<OpkgRepoWorkContext> repo,
                                                                             DpkgPackagesMetadataCache cache,
                                                                             List<Artifact> artifacts) {
        // Each call builds a new transformer, and OpkgMetadataExtractor is what reads the package
        // metadata.
        ArtifactWithMetadataTransformer transformer = new ArtifactWithMetadataTransformer(repo, cache, new OpkgMetadataExtractor());
        // Artifacts the transformer cannot convert come back as null and are filtered out, so the
        // result may be shorter than the input.
        return artifacts
                .stream()
                .filter(DpkgUtils.artifactExists)
                .map(transformer::apply)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    // One line per artifact: last-modified timestamp followed by the file name
    public static String getStampsFileContent(Collection<ArtifactWithMetadata> artifacts) {
        StringBuilder stampsBuilder = new StringBuilder();
        for (ArtifactWithMetadata artifact : artifacts) {
            // Lines follow the collection's iteration order. For example, an artifact at
            // a/b/pkg_1.0.ipk with lastModified 1500 gives "1500 pkg_1.0.ipk", and an empty
            // collection yields an empty string.
            stampsBuilder.append(artifact.getArtifact().getLastModified())
                    .append(" ")
                    .append(PathUtils.getLastPathElement(artifact.getArtifact().getPath()))
                    .append("\n");
        }
        return stampsBuilder.toString();
    }

}
