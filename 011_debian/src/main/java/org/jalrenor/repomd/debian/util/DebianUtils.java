/*
 * Helpers for the Debian index layout: they build dists/<distribution>/<component>/binary-<arch>
 * paths and maintain by-hash copies of Packages indexes. addByHashPackages runs under the same
 * work-context flag that adds Acquire-By-Hash to Release. It copies each matching index under
 * by-hash/SHA256, named by its content hash. It then prunes each folder it touched to a count
 * derived from the archive formats and the history cycles.
 */
package org.jalrenor.repomd.debian.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.debian.packages.DebianPackagesContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paths and by-hash copies of a Debian repository's indexes.
 */
public final class DebianUtils {
    private static final Logger log = LoggerFactory.getLogger(DebianUtils.class);

    private DebianUtils() {
    }

    /**
     * The folder of the event's Packages index: dists/&lt;distribution&gt;/&lt;component&gt;/binary-&lt;arch&gt;.
     */
    public static String getArchitecturePath(DebianIndexEvent event) {
        return getArchitecturePath(event.getDistribution(), event.getComponent(), event.getArchitecture());
    }

    public static String getArchitecturePath(String distribution, String component, String architecture) {
        // Example: focal, main and amd64 give dists/focal/main/binary-amd64.
        return DebianAutomaticConstants.DISTS_DIR + "/" + distribution + "/" + component + "/binary-" + architecture;
    }

    /**
     * When the work context publishes by hash, copies each of the given Packages indexes that belongs to one of
     * the given contexts to by-hash/SHA256/&lt;its SHA-256&gt; in its folder, and deletes the by-hash copies
     * there beyond the history the context keeps (the newest first).
     */
    public static void addByHashPackages(Repo<DebianRepoWorkContext> repo, Set<DebianPackagesContext> contexts,
            List<Artifact> packagesFiles) {
        DebianRepoWorkContext workContext = repo.getWorkContext();
        if (!workContext.isUseAcquireByHash()) {
            return;
        }
        List<String> byHashFolders = new ArrayList<>();
        for (Artifact packagesFile : packagesFiles) {
            String path = packagesFile.getPath();
            // Expects a slash in every path; the folder is everything before the last one.
            String folder = path.substring(0, path.lastIndexOf('/'));
            // Matches by folder suffix, so an index under a temp root such as
            // dists/focal/<prefix>/focal/main/binary-amd64 also belongs to context
            // focal/main/amd64.
            boolean inContext = contexts.stream().anyMatch(context -> folder.endsWith("/" + context.getDistribution()
                    + "/" + context.getComponent() + "/binary-" + context.getArchitecture()));
            if (!inContext) {
                continue;
            }
            String sha256;
            try (InputStream in = repo.read(path)) {
                sha256 = DigestUtils.sha256Hex(in);
            } catch (Exception e) {
                log.error("Unable to read {} for its by-hash copy: {}", path, e.getMessage());
                // An unreadable index is logged and skipped, and the other copies and the pruning
                // still proceed.
                continue;
            }
            String byHashFolder = folder + "/by-hash/SHA256";
            // Naming the copy by its SHA-256 means identical content always lands on the same
            // file.
            repo.copy(path, byHashFolder + "/" + sha256);
            if (!byHashFolders.contains(byHashFolder)) {
                byHashFolders.add(byHashFolder);
            }
        }
        int filesPerCycle = 1 + workContext.getPackagesArchiveFormats().size();
        // keep counts files, not cycles: one plain Packages plus one per compressed format, for
        // the current cycle and each kept history cycle. E.g. two formats and 2 history cycles
        // keep 3 * 3 = 9 copies; a negative history counts as 0.
        int keep = filesPerCycle * (1 + Math.max(0, workContext.getPackagesByHashHistoryCyclesToKeep()));
        for (String byHashFolder : byHashFolders) {
            List<Artifact> copies = new ArrayList<>();
            repo.findArtifacts(byHashFolder, "*").forEach(artifact -> {
                // Only direct children of the by-hash folder count; the indexOf check excludes
                // anything nested deeper.
                if (artifact.getPath().startsWith(byHashFolder + "/")
                        && artifact.getPath().indexOf('/', byHashFolder.length() + 1) < 0) {
                    copies.add(artifact);
                }
            });
            // Sorts newest first by last-modified time, so the sublist from keep onward holds only
            // the oldest copies. With keep or fewer copies, nothing is deleted.
            copies.sort(Comparator.comparingLong(Artifact::getLastModified).reversed());
            for (Artifact old : copies.subList(Math.min(keep, copies.size()), copies.size())) {
                log.debug("Deleting old by-hash index {}", old.getPath());
                repo.delete(old.getPath());
            }
        }
    }
}
