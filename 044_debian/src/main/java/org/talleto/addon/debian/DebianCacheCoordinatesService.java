/*
 * Writes distribution, component and architecture properties onto cached .deb files that lack
 * them, by matching them against the Packages index files under dists. An AQL query collects
 * candidate pool paths into one set. Every Packages-like file under dists is then grouped by
 * directory, and one file per directory is chosen. Each chosen index is read line by line, and its
 * "Filename: " entries are compared with the candidate set. A match is tagged and removed from the
 * shared set, so a package is tagged by the first index that lists it and later indexes skip it.
 * Index files are decoded as plain text, gzip or another compressed format according to the file
 * name, with fallbacks.
 */
package org.talleto.addon.debian;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.talleto.addon.debian.index.DebianCoordinates;
import org.talleto.addon.debian.repo.DebianAdapter;
import org.talleto.addon.debian.repo.DebianWorkContext;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.extractor.DebianMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebianCacheCoordinatesService {

    private static final Logger log = LoggerFactory.getLogger(DebianCacheCoordinatesService.class);
    @Autowired private InternalRepositoryService repoService;
    @Autowired private AqlService aqlService;
    /**
     * The trailing space matters: stripping this prefix leaves only the pool path, e.g. "Filename:
     * pool/main/h/hello/hello_2.10_amd64.deb" becomes "pool/main/h/hello/hello_2.10_amd64.deb".
     */
    private static final String FILENAME_PARAMETER = "Filename: ";

    /**
     * Indexes every cached deb candidate and tries to find distribution for it in {@code dists} directory of the same
     * cached repository
     * @param repoKey key of the cached repository
     */
    void calculateCachedDebianCoordinates(String repoKey) {
        long start = System.currentTimeMillis();
        // This set is shared with every index file pass and shrinks as matches are removed;
        // whatever is left at the end had no listing in any chosen index.
        Set<String> candidates = findCachedPackagesForIndexing(repoKey);
        log.info("Found {} candidates for Debian cached packages coordinates calculation in repository {}",
                candidates.size(), repoKey);

        DebianWorkContext context = new DebianWorkContext(repoKey, null);
        DebianAdapter repo = new DebianAdapter(context);

        // Iterating on Packages files
        getAllCachePackagesFiles(repoKey).forEach(packagesFile ->
                addIncludedCandidateCoordinates(repo, packagesFile, candidates));

        // Leftover candidates are only reported; they keep no coordinates and are not retried
        // here.
        if (!candidates.isEmpty()) {
            log.warn("Unable to find cached Packages file for {} packages.", candidates.size());
            if (log.isTraceEnabled()) {
                log.trace("Packages without coordinates: {}", candidates);
            }
        }
        log.info("Successfully finished calculating {} cached debian coordinates in {} ms",
                repoKey, System.currentTimeMillis() - start);
    }

    @SuppressWarnings("ConstantConditions")
    private Stream<String> getAllCachePackagesFiles(String repoKey) {
        Map<String, Set<String>> packagesByType = Maps.newHashMap();

        repoService.getChildrenDeeply(RepoPathFactory.create(repoKey, "dists"))
                .stream().filter(r -> !r.isFolder())
                .filter(this::isDebianPackagesFile)
                .map(ItemInfo::getRepoPath)
                .map(RepoPath::getPath)
                .forEach(path -> aggregatePackagesByPath(path, packagesByType));

        return packagesByType.entrySet().stream().map(this::selectPackagesFile);
    }

    private boolean isDebianPackagesFile(ItemInfo file) {
        // Names such as Packages, Packages.gz or Packages.xz qualify, and so does any file below a
        // by-hash directory, whatever index type it holds.
        return file.getName().startsWith("Packages") || file.getRepoPath().getPath().contains("/by-hash/");
    }

    /**
     * Prefers the uncompressed Packages file. Otherwise it takes any entry not under by-hash, and
     * which compressed variant that is depends on HashSet iteration order. Only if every entry is
     * under by-hash does it use the first of those. The set is never empty because
     * aggregatePackagesByPath always adds to it.
     */
    private String selectPackagesFile(Map.Entry<String, Set<String>> packagesEntry) {
        if (packagesEntry.getValue().contains("Packages")) {
            return packagesEntry.getKey() + "Packages";
        }
        String file = packagesEntry.getValue().stream()
                .filter(r -> !r.startsWith("by-hash/"))
                .findAny()
                .orElse(packagesEntry.getValue().iterator().next());
        return packagesEntry.getKey() + file;
    }

    private void aggregatePackagesByPath(String path, Map<String, Set<String>> packagesByType) {
        // Get distribution's suffix by index of 'Packages' in path, or of 'by-hash' if there is none
        int packagesIndex = path.lastIndexOf("/Packages");
        if (packagesIndex == -1) {
            packagesIndex = path.lastIndexOf("/by-hash/");
        }

        String prefix = path.substring(0, packagesIndex + 1);
        String suffix = path.substring(packagesIndex + 1);

        // Variants of one index share a prefix, so they land in one set and selectPackagesFile
        // later reduces them to a single file.
        packagesByType.computeIfAbsent(prefix, s -> Sets.newHashSet()).add(suffix);
    }


    /**
     * Finds .deb files under pool/ using a condition on the deb.component property key, the same
     * key saveProperties writes. It returns path/name strings that are compared with the Filename
     * values of the index files.
     */
    private Set<String> findCachedPackagesForIndexing(String repoKey) {
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.path().matches("pool/*"),
                        AqlApiItem.name().matches("*.deb"),
                        AqlApiItem.property().key().notEquals("deb.component")
                )).include(AqlApiItem.path(), AqlApiItem.name());

        return aqlService.executeQueryEager(query).getResults().stream()
                .map(this::toPath)
                .collect(Collectors.toSet());
    }

    /**
     * Writes the three coordinate keys as properties on the package in one setAttributes call.
     */
    private void saveProperties(DebianAdapter repo, String packagePath, DebianCoordinates candidate) {
        Map<String, String> debianProperties = new HashMap<>();
        CollectionUtils.addNotNullPropertyToMap(debianProperties, "deb.component", candidate.getComponent());
        CollectionUtils.addNotNullPropertyToMap(debianProperties, "deb.distribution", candidate.getDistribution());
        CollectionUtils.addNotNullPropertyToMap(debianProperties, "deb.architecture", candidate.getArchitecture());
        repo.setAttributes(packagePath, debianProperties);
    }

    private String toPath(AqlItem aqlItem) {
        return aqlItem.getPath() + '/' + aqlItem.getName();
    }

    private void addIncludedCandidateCoordinates(DebianAdapter repo, String packagesFilePath, Set<String> candidates) {
        // Once every candidate has been matched, the remaining index files are not opened at all.
        if (candidates.isEmpty()) {
            return;
        }
        // Coordinates are built from the index file path. Only its distribution and component are
        // copied onto matched packages; architecture comes from each package itself.
        DebianCoordinates packagesFileCoordinates = new DebianCoordinates(packagesFilePath);

        try(BufferedReader br = getPackagesIndexBufferedReader(repo, packagesFilePath)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(FILENAME_PARAMETER)) {
                    // replaceFirst takes a regex, but the prefix has no special characters, so it
                    // is removed literally from the start of the line.
                    String packagePath = line.replaceFirst(FILENAME_PARAMETER, "");
                    boolean contains = candidates.contains(packagePath);

                    if (contains) {
                        calculateCachedPackageCoordinates(repo, packagePath, packagesFileCoordinates);
                        // The candidate is removed even if tagging logged an error for an
                        // unreadable artifact, so it is not retried by later index files.
                        candidates.remove(packagePath);
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is handled here. The file is skipped and the remaining index files
            // are still processed; other exceptions escape the forEach and end the whole run.
            log.error("Unable to read {}: {}", packagesFilePath, e.getCause());
            log.debug("", e);
        }
    }

    private void calculateCachedPackageCoordinates(DebianAdapter repo, String packagePath,
            DebianCoordinates packagesFileCoordinates) {

        // A missing artifact logs an error and returns without writing any properties.
        Artifact artifact = repo.artifact(packagePath);
        if (artifact == null) {
            log.error("Unable to read cached debian package {}:{}", repo.getId(), packagePath);
            return;
        }

        DpkgMetadata metadata = new DebianMetadataExtractor(repo.getWorkContext()).extract(
                repo, artifact);

        // Setting determined coordinates on the deb package
        DebianCoordinates candidate = new DebianCoordinates();
        // Architecture is taken from the package's own control data, not from the binary-<arch>
        // directory of the index file.
        candidate.setArchitecture(metadata.architecture);
        candidate.setDistribution(packagesFileCoordinates.getDistribution());
        candidate.setComponent(packagesFileCoordinates.getComponent());
        saveProperties(repo, packagePath, candidate);
    }

    private BufferedReader getPackagesIndexBufferedReader(DebianAdapter repo, String packagesPath) throws IOException {
        InputStream read = repo.read(packagesPath);
        log.trace("Reading Packages file in {}", packagesPath);
        // The decoder is chosen by the last path segment. For example, "Packages" is read as plain
        // text, "Packages.gz" as gzip, and ".xz", ".bz2" or by-hash names go to
        // CompressorStreamFactory.
        String packagesName = packagesPath.substring(packagesPath.lastIndexOf('/') + 1);
        if ("Packages".equals(packagesName)) {
            // InputStreamReader without a charset decodes with the platform default charset, as on
            // every reader path in this class.
            return new BufferedReader(new InputStreamReader(read));
        } else if ("Packages.gz".equals(packagesName)) {
            return getPackagesGzipBufferedReader(read);
        } else {
            return getPackagesCompressorBufferedReader(read);
        }
    }

    /**
     * Trying to read stream as compressor: BZ2, XZ
     * @param read InputStream to read
     * @return a reader if file is compressed in supported format
     */
    private BufferedReader getPackagesCompressorBufferedReader(InputStream read) throws IOException {
        try {
            return new BufferedReader(new InputStreamReader(
                    new CompressorStreamFactory().createCompressorInputStream(read)));
        } catch (CompressorException ce) {
            log.trace("Unable to read Packages file as compressed, trying to read as gzip file: {}", ce);
            return getPackagesGzipBufferedReader(read);
        }
    }

    /**
     * Trying to read stream as gzip
     * @param read InputStream to read
     * @return a reader if file is compressed in gzip
     */
    private BufferedReader getPackagesGzipBufferedReader(InputStream read) throws IOException {
        try {
            // The GZIPInputStream constructor reads the gzip header, so a non-gzip stream fails
            // here with ZipException and falls back to plain text on the same stream.
            return new BufferedReader(new InputStreamReader(new GZIPInputStream(read)));
        } catch (ZipException ze) {
            // In case we unable to read one file we fallback to text mode
            log.trace("Unable to read Packages file as gzip, trying to read as text file: {}", ze);
            return new BufferedReader(new InputStreamReader(read));
        }
    }
}
