/*
 * Maintains the gem compact index metadata of repositories (the "versions" file, the "etags" file
 * and, for virtual repositories, "children_etags") and two in-memory caches over it. The etag
 * cache maps a repository and index checksum to the index size, loading misses lazily by scanning
 * the stored etags file. The package cache maps a repository and package to the package info
 * checksum read from the stored versions file. Full reindexing writes a package file, a versions
 * file and an etags file to temporary files, while incremental updates append to copies of the
 * stored files. Virtual repositories get all three files rebuilt and saved together, and
 * reindexing clears both caches per repository and propagates the reindex through the HA addon.
 */
package org.talleto.addon.gems;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.gems.index.GemsLocalIndexHandler;
import org.talleto.addon.gems.metadata.GemsCompactUtils;
import org.talleto.addon.gems.model.EtagAggregatedEntry;
import org.talleto.addon.gems.model.EtagEntry;
import org.talleto.addon.gems.model.EtagStash;
import org.talleto.addon.gems.model.GemIncrementalArtifactInfo;
import org.talleto.addon.gems.model.GemIncrementalPackageInfo;
import org.talleto.addon.gems.model.GemPackageInfo;
import org.talleto.addon.gems.repo.GemsChecksumWorkContext;
import org.talleto.addon.gems.repo.GemsChecksumWorkItem;
import org.talleto.addon.gems.repo.GemsIndexWorkItem;
import org.talleto.addon.gems.util.GemsTempDir;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GemsServiceImpl implements GemsService {

    private static final Logger log = LoggerFactory.getLogger( GemsServiceImpl.class);

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private AddonsManager addonsManager;

    /**
     * Maps (repository key, index md5) to the index file size. A lookup that finds nothing loads
     * -1, and that value stays cached until it is evicted or overwritten by a put.
     */
    private LoadingCache<EtagsCacheKey, Long> etags;
    /**
     * Maps (repository key, package name) to the package info checksum. An empty string marks "not
     * found", because a Guava CacheLoader may not return null.
     */
    private LoadingCache<PackageInfoChecksumsCacheKey, String> packageInfoChecksums;

    /**
     * Runs after Spring injection, so both caches exist before any service method uses them.
     * Capacity limits and expire-after-write times in minutes come from ConstantValues, so stale
     * sizes and checksums are reloaded from the stored files after expiry.
     */
    @PostConstruct
    public void init() {
        etags = CacheBuilder.newBuilder()
                .initialCapacity(1_000)
                .maximumSize(ConstantValues.gemsCompactEtagCacheSize.getInt())
                .expireAfterWrite(ConstantValues.gemsCompactEtagCacheEvictionTime.getInt(), TimeUnit.MINUTES)
                .build(new CacheLoader<EtagsCacheKey, Long>() {
                    @Override
                    public Long load(@Nonnull EtagsCacheKey key) {
                        return loadFileSize(key.repoKey, key.checksum);
                    }
                });

        packageInfoChecksums = CacheBuilder.newBuilder()
                .initialCapacity(1_000)
                .maximumSize(ConstantValues.gemsCompactPackagesCacheSize.getInt())
                .expireAfterWrite(ConstantValues.gemsCompactPackagesCacheEvictionTime.getInt(), TimeUnit.MINUTES)
                .build(new CacheLoader<PackageInfoChecksumsCacheKey, String>() {
                    @Override
                    public String load(@Nonnull PackageInfoChecksumsCacheKey key) {
                        return loadPackageInfoChecksum(key.repoKey, key.packageName);
                    }
                });
    }

    /**
     * Looks up the size for one checksum by reading the repository's etags file line by line and
     * returning the size of the first line whose checksum matches. A missing repository, a missing
     * file, no match or any exception while parsing (such as a malformed line) all yield -1.
     */
    private long loadFileSize(String repoKey, String checksum) {
        LocalRepo localRepository = repositoryService.localOrCachedRepositoryByKey(repoKey);
        if (localRepository == null || !localRepository.itemExists("etags")) {
            log.debug("ETag stash file of repository {} is missing.", repoKey);
            return -1;
        }

        try (ResourceStreamHandle fileContent = localRepository.getFileContent(localRepository.getRepoPath("etags"))) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(fileContent.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Blank lines are skipped, so an empty separator line left by appending to the
                    // file does not reach toEtagEntry.
                    if (StringUtils.isNotBlank(line)) {
                        EtagEntry etagEntry = toEtagEntry(line);
                        if (checksum.equals(etagEntry.getChecksum())) {
                            return etagEntry.getSize();
                        }
                    }
                }
            }
        }catch (Exception e) {
            log.debug("Extraction of data from input steam failed", e);
        }

        return -1; // not found
    }

    /**
     * Expects "<checksum> <size>" separated by single spaces, for example "abc 120" gives checksum
     * "abc" and size 120. A line with fewer than two tokens or a non-numeric size throws, and
     * loadFileSize's catch turns that into -1.
     */
    private EtagEntry toEtagEntry(String entry) {
        String[] split = entry.split(" ");
        return new EtagEntry(split[0], Long.parseLong(split[1]));
    }

    /**
     * Feeds the stored versions file to GemsCompactUtils to find the checksum of one package. A
     * missing repository or file, or a null result, becomes the empty string so the cache can hold
     * it.
     */
    @Nonnull
    private String loadPackageInfoChecksum(String repoKey, String packageName) {
        LocalRepo localRepo = repositoryService.localOrCachedRepositoryByKey(repoKey);
        if (localRepo == null || !localRepo.itemExists("versions")) {
            log.warn("versions file of repository {} is missing.", repoKey);
            return "";
        }

        try (ResourceStreamHandle fileContent = localRepo.getFileContent(localRepo.getRepoPath("versions"))) {
            String checksum = GemsCompactUtils.getPackageInfoChecksum(fileContent.getInputStream(), packageName);
            return checksum == null ? "" : checksum;
        }
    }

    @Override
    public void addPackageInfoChecksum(@Nonnull String repoKey, @Nonnull String packageName, @Nonnull String checksum) {
        // Overwrites any cached or loaded value, so callers that have just written package info
        // can publish its checksum without a reload from the versions file.
        packageInfoChecksums.put(new PackageInfoChecksumsCacheKey(repoKey, packageName), checksum);
    }

    @Nullable
    @Override
    public String getPackageInfoChecksum(String repoKey, String packageName) {
        // getUnchecked loads from the versions file on a miss. The empty-string "not found" marker
        // is turned back into null for callers.
        String checksum = packageInfoChecksums.getUnchecked(new PackageInfoChecksumsCacheKey(repoKey, packageName));
        return StringUtils.isEmpty(checksum) ? null : checksum;
    }


    /**
     * Gathers the entries of all identical work items into one stash, merges in the entries
     * already stored in the repository's etags file, trims the stash, writes it back, and only
     * then records the new entries in the cache.
     */
    @Override
    public void addEtagForGems(GemsChecksumWorkItem workItem) {
        EtagStash stash = new EtagStash();
        workItem.getIdenticalWorkItems().stream().map(i -> (GemsChecksumWorkItem) i).forEach(w -> stash.add(w.getEntry()));

        ArtifactoryService<GemsChecksumWorkContext> artifactoryService = new ArtifactoryService<>(new GemsChecksumWorkContext(), workItem.getRepoKey());
        String pathToFile = artifactoryService.getWorkContext().getContextPath();

        // Reading happens after the new entries are added, so the stash holds both the new entries
        // and the stored ones before it is trimmed.
        readStashFromFile(artifactoryService, pathToFile, stash);

        stash.truncateToMaxSize();

        writeStashToFile(artifactoryService, pathToFile, stash);

        updateEtagsCache(workItem);
    }

    /**
     * Parses each line of the stored etags file into the stash. If the file is missing, nothing is
     * added. A read failure is logged and the stash keeps whatever lines were parsed before the
     * failure.
     */
    private void readStashFromFile(ArtifactoryService<GemsChecksumWorkContext> artifactoryService,
                                   String pathToFile, EtagStash stash) {
        if (artifactoryService.exists(pathToFile)) {
            InputStream inputStream = artifactoryService.read(pathToFile);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = br.readLine()) != null) {
                    stash.add(GemsCompactUtils.parseEtagsLine(line));
                }
            } catch (IOException e) {
                log.error("Could not read etags file for repo {}: {}", artifactoryService.getId(), e.getMessage());
            }
        }
    }

    private void writeStashToFile(ArtifactoryService<GemsChecksumWorkContext> artifactoryService, String pathToFile, EtagStash stash) {
        // The temporary file lives under a GemsTempDir that the try-with-resources closes. Its
        // name prefix combines the service id and the target path, with a ".bak" suffix. IO
        // failures are logged, not thrown, so the stored etags file may stay unchanged.
        try (GemsTempDir tempDir = new GemsTempDir("versionDir")) {
            File tempFile = File.createTempFile(artifactoryService.getId() + "-" + pathToFile, ".bak", tempDir);
            FileUtils.writeStringToFile(tempFile, stash.toString(), StandardCharsets.UTF_8);
            artifactoryService.write(pathToFile, new FileInputStream(tempFile));
        } catch (IOException e) {
            log.error("Could not update index metadata for repo {}: {}", artifactoryService.getId(), e.getMessage());
        }
    }

    /**
     * Caches every identical item's checksum and size under that item's own repository key, so
     * etagsContains finds them without rereading the file.
     */
    private void updateEtagsCache(GemsChecksumWorkItem workItem) {
        workItem.getIdenticalWorkItems().stream().map(i -> (GemsChecksumWorkItem) i).forEach(w -> {
            etags.put(new EtagsCacheKey(w.getRepoKey(), w.getEntry().getChecksum()), w.getEntry().getSize());
            log.trace("Inserting to Etags Cache: {} {} {}", w.getRepoKey(), w.getEntry().getChecksum(), w.getEntry().getSize());
        });
    }

    @Override
    public boolean etagsContains(String repoKey, String checksum) {
        // A miss loads from the etags file. Only a positive size counts as present, so the -1 "not
        // found" value and a size of 0 both answer false.
        Long size = etags.getUnchecked(new EtagsCacheKey(repoKey, checksum));
        return size > 0;
    }

    @Override
    public EtagEntry getLatestEtag(String repoKey) {
        // Looks only at what is currently cached for this repository and picks the entry with the
        // largest size value. Returns null when the cache holds no entry for the repository,
        // without reading the etags file.
        Map.Entry<EtagsCacheKey, Long> latestEntry = etags.asMap().entrySet()
                .stream()
                .filter(entry -> repoKey.equals(entry.getKey().repoKey))
                .max(Map.Entry.comparingByValue())
                .orElse(null);

        if (latestEntry == null) {
            return null;
        }

        return new EtagEntry(latestEntry.getKey().checksum, latestEntry.getValue());
    }

    /**
     * Deletes the stored etags file if present, drops both caches for the repository and asks the
     * HA addon to propagate the versions reindex.
     */
    @Override
    public void clearEtags(String repoKey) {
        log.debug("Deleting etags file and invalidating cache entries after reindex for repository {}", repoKey);
        RepoPath etagsPath = RepoPathFactory.create(repoKey, "etags");
        if (repositoryService.exists(etagsPath)) {
            repositoryService.delete(ImmutableSet.of(etagsPath));
        }
        clearCaches(repoKey);
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        haAddon.propagateGemsVersionsReindex(repoKey);
    }

    @Override
    public void clearCaches(String repoKey) {
        // Guava caches have no prefix invalidation, so the matching keys are first collected from
        // a snapshot of asMap and then invalidated together. Keys of other repositories are left
        // untouched.
        Set<EtagsCacheKey> keysToInvalidate = etags.asMap().keySet().stream().filter(key -> repoKey.equals(key.repoKey)).collect(Collectors.toSet());
        etags.invalidateAll(keysToInvalidate);

        Set<PackageInfoChecksumsCacheKey> packagesKeysToInvalidate = packageInfoChecksums.asMap().keySet().stream()
                .filter(key -> repoKey.equals(key.repoKey))
                .collect(Collectors.toSet());
        packageInfoChecksums.invalidateAll(packagesKeysToInvalidate);
    }

    @Override
    public void clearCachesAndCacheEtag(String repoKey, EtagEntry entry) {
        log.debug("Invalidating cache entries after reindex for repository {}", repoKey);
        // The caches are cleared before the new entry is put. Reversing the order would let
        // clearCaches remove the entry just cached.
        clearCaches(repoKey);
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        haAddon.propagateGemsVersionsReindex(repoKey);
        etags.put(new EtagsCacheKey(repoKey, entry.getChecksum()), entry.getSize());
    }

    @Override
    @Nullable
    public File calculatePackageInfo(String repoKey, GemPackageInfo packageInfo, File targetDir) {
        log.debug("Indexing repository {}, package {} with {} versions",
                repoKey, packageInfo.getPackageName(), packageInfo.getVersions().size());

        // Serialises the package info with toString and the platform default charset, then copies
        // it into a new temporary file in targetDir. On an IO failure it logs and returns null
        // instead of throwing.
        try (InputStream inputStream = new ByteArrayInputStream(packageInfo.toString().getBytes())) {
            File tmpPackageInfo = File.createTempFile("p-" + packageInfo.getPackageName(), null, targetDir);

            try (OutputStream outputStream = new FileOutputStream(tmpPackageInfo)) {
                IOUtils.copy(inputStream, outputStream);
            }
            log.debug("Finished writing repository {}, package {} metadata to temporary path {}",
                    repoKey, packageInfo.getPackageName(), tmpPackageInfo.getPath());

            return tmpPackageInfo;
        } catch (IOException e) {
            log.warn("Could not write repository {}, package {} metadata at temporary path, {}",
                    repoKey, packageInfo.getPackageName(), e.getMessage());
            return null;
        }
    }

    @Override
    @Nonnull
    public File calculateRepositoryInfo(String repoKey, List<GemsLocalIndexHandler.PackageInfoFile> packagesFiles, File targetDir)
            throws IOException {
        log.debug("Creating compact index file for repository {}", repoKey);

        // Writes a header of "created_at: " plus the current time (with seconds and zone offset)
        // and a "---" line. It then writes one line per package: name, versions names and the md5
        // of that package's temporary info file, for example "rake <versions> <md5>".
        try {
            File tmpRepoInfo = File.createTempFile("versions", null, targetDir);

            try (OutputStream outputStream = new FileOutputStream(tmpRepoInfo)) {
                IOUtils.write("created_at: " + ClockUtils.getFormattedDateTimeNow("yyyy-MM-dd'T'HH:mm:ssXXX") + "\n---\n",
                        outputStream, Charset.defaultCharset());
                packagesFiles.forEach(packageFile -> {
                    // Add the package reference to the repository's index file.
                    try (InputStream is = new FileInputStream(packageFile.getTempFile())) {
                        String checksum = ChecksumUtils.getChecksum(is, ChecksumType.md5);
                        IOUtils.write(packageFile.getPackageInfo().getPackageName() + " " +
                                        packageFile.getPackageInfo().getVersionsNames() + " " + checksum + "\n",
                                outputStream, Charset.defaultCharset());
                    } catch (IOException e) {
                        log.error("Could not add package {} to repository index file 'versions', {}",
                                packageFile.getPackageInfo().getPackageName(), e.getMessage());
                        log.debug("Could not add package " + packageFile.getPackageInfo().getPackageName() +
                                " to repository index file 'versions'", e);
                    }
                });
            }

            return tmpRepoInfo;
        } catch (Exception e) {
            log.error("Could not create a temporary file for {} repository compact index, {}", repoKey, e.getMessage());
            log.debug("Could not create a temporary file for " + repoKey + " repository compact index", e);
            throw e;
        }
    }

    @Override
    @Nonnull
    public Pair<File, EtagEntry> calculateEtags(String repoKey, File repoIndexFile, File targetDir) throws IOException {
        log.debug("Creating compact index etags file for repository {}", repoKey);

        try {
            // Computes the size and md5 of the finished versions file in one pass. They form the
            // single entry of a new stash, which is written as the whole etags file and also
            // returned for the caller to cache.
            Pair<Long, ChecksumsInfo> sizeAndChecksumsInfo = ChecksumUtils.getSizeAndChecksumsInfo(new FileInputStream(repoIndexFile), ChecksumType.md5);

            EtagStash stash = new EtagStash();
            EtagEntry entry = new EtagEntry(sizeAndChecksumsInfo.getSecond().getMd5(), sizeAndChecksumsInfo.getFirst());
            stash.add(entry);

            File file = File.createTempFile("etags", null, targetDir);
            FileUtils.writeStringToFile(file, stash.toString(), StandardCharsets.UTF_8);

            return new Pair<>(file, entry);
        } catch (Exception e) {
            log.error("Could not create a temporary file for {} repository etags, {}", repoKey, e.getMessage());
            log.debug("Could not create a temporary file for " + repoKey + " repository etags", e);
            throw e;
        }
    }


    @Override
    public void updateCompactIndex(GemsIndexWorkItem workItem) {
        // Folds all identical work items into one decision: if any of them asks for a FULL index,
        // the whole compact index is recalculated and the collected incremental events are
        // discarded. Otherwise the events are applied incrementally.
        AtomicBoolean doFullIndex = new AtomicBoolean(false);
        // The TreeSet orders events by GemIncrementalArtifactInfo's natural ordering, and events
        // that compare equal are stored once.
        Set<GemIncrementalArtifactInfo> events = new TreeSet<>();
        workItem.getIdenticalWorkItems().stream().map(i -> (GemsIndexWorkItem) i).forEach(w -> {
            if (GemsIndexWorkItem.IndexType.FULL.equals(w.getIndexType())) {
                doFullIndex.set(true);
            } else {
                events.add(new GemIncrementalArtifactInfo(w.getArtifactInfo(), w.getEventType(), w.getTimestamp()));
            }
        });

        if (doFullIndex.get()) {
            workItem.getIndexHandler().recalculateCompactIndex(workItem.getRepoKey());
        } else {
            workItem.getIndexHandler().updateCompactIndex(workItem.getRepoKey(), events);
        }

        // Runs after both paths, so virtual repositories that include this repository drop their
        // cached versions file.
        invokeVirtualMetadataEviction(workItem.getRepoKey());
    }

    @Override
    public void invokeVirtualMetadataEviction(String repoKey) {
        // Only real repository descriptors can be members of virtual repositories here. Any other
        // descriptor, including a null lookup result, returns early.
        RepoDescriptor repoDescriptor = repositoryService.repoDescriptorByKey(repoKey);
        if (!(repoDescriptor instanceof RealRepoDescriptor)) {
            return;
        }

        // Zaps the "versions" path in each virtual repository that contains this one, so those
        // virtual repositories regenerate it.
        repositoryService.getVirtualReposContainingRepo(repoDescriptor).forEach(virtualRepoDescriptor -> {
            RepoPath versions = RepoPathFactory.create(virtualRepoDescriptor.getKey(), "versions");
            repositoryService.zapFileFromVirtual(versions);
        });
    }

    /**
     * Starts from a copy of the stored versions file, or from a fresh header when there is none,
     * and appends one line per changed version. The result is a temporary file that the caller
     * stores, so the stored file is not modified here.
     */
    @Override
    @Nonnull
    public File updateRepositoryInfo(String repoKey, @Nonnull LocalRepo localRepository, Map<String, GemIncrementalPackageInfo> versionsToUpdate, File targetDir)
            throws IOException {
        log.debug("Creating compact index file for repository {}", repoKey);

        try {
            File file = File.createTempFile("versions", null, targetDir);

            try (OutputStream outputStream = new FileOutputStream(file)) {
                copyIndexFileOrCreateNew(localRepository, outputStream);
                versionsToUpdate.forEach((packageName, incrementalPackageInfo) -> {
                    // Add the package reference to the repository's index file.
                    try (InputStream is = new FileInputStream(incrementalPackageInfo.getPackageInfoFile().getTempFile())) {
                        String checksum = ChecksumUtils.getChecksum(is, ChecksumType.md5);
                        writeUpdatesToIndexFile(outputStream, packageName, incrementalPackageInfo, checksum);
                    } catch (IOException e) {
                        log.error("Could not add package {} to repository index file 'versions', {}",
                                packageName, e.getMessage());
                        log.debug("Could not add package " + packageName +
                                " to repository index file 'versions'", e);
                    }
                });
            }

            return file;
        } catch (Exception e) {
            log.error("Could not create a temporary file for {} repository compact index, {}", repoKey, e.getMessage());
            log.debug("Could not create a temporary file for " + repoKey + " repository compact index", e);
            throw e;
        }
    }

    /**
     * A new file gets the same "created_at" header and "---" separator that
     * calculateRepositoryInfo writes, so full and incremental files start alike.
     */
    private void copyIndexFileOrCreateNew(@Nonnull LocalRepo localRepository, OutputStream outputStream) throws IOException {
        if (localRepository.itemExists("versions")) {
            try (ResourceStreamHandle fileHandler = localRepository.getFileContent(localRepository.getRepoPath("versions"))) {
                IOUtils.copy(fileHandler.getInputStream(), outputStream);
            }
        } else {
            IOUtils.write("created_at: " + ClockUtils.getFormattedDateTimeNow("yyyy-MM-dd'T'HH:mm:ssXXX") + "\n---\n",
                    outputStream, Charset.defaultCharset());
        }
    }

    /**
     * Writes one line per changed version: the package name, the event type's sign joined directly
     * to the version, and the package md5. The same checksum is repeated for every version line of
     * that package.
     */
    private void writeUpdatesToIndexFile(OutputStream outputStream,
                                         String packageName,
                                         GemIncrementalPackageInfo incrementalPackageInfo,
                                         String checksum) throws IOException {
        for (GemIncrementalArtifactInfo info : incrementalPackageInfo.getVersionsToUpdate()) {
            IOUtils.write(packageName + " " + info.getEventType().getSign() + info.getArtifactInfo().getVersion() + " " + checksum + "\n",
                    outputStream, Charset.defaultCharset());
        }
    }

    /**
     * Copies the stored etags file into a temporary file and appends one entry for the new
     * versions file's md5 and size. The new entry is cached as soon as it is written, before the
     * caller stores the temporary file.
     */
    @Override
    @Nonnull
    public File updateEtags(String repoKey, LocalRepo localRepository, File repoIndexFile, File targetDir) throws IOException {
        log.debug("Updating compact index etags file for repository {}", repoKey);

        try {
            File file = File.createTempFile("etags", null, targetDir);

            try (OutputStream outputStream = new FileOutputStream(file)) {
                boolean exists = copyEtagsIfExists(localRepository, outputStream);

                Pair<Long, ChecksumsInfo> sizeAndChecksums = ChecksumUtils.getSizeAndChecksumsInfo(new FileInputStream(repoIndexFile), ChecksumType.md5);

                EtagStash stash = new EtagStash();
                EtagEntry entry = new EtagEntry(sizeAndChecksums.getSecond().getMd5(), sizeAndChecksums.getFirst());
                stash.add(entry);

                // The leading newline is added only after copied content, so the new entry does
                // not run onto the last copied line. A resulting blank line is skipped by
                // loadFileSize.
                IOUtils.write((exists ? "\n" : "") + stash.toString(), outputStream, Charset.defaultCharset());

                etags.put(new EtagsCacheKey(repoKey, entry.getChecksum()), entry.getSize());
            }

            return file;
        } catch (Exception e) {
            log.error("Could not create a temporary file for {} repository etags, {}", repoKey, e.getMessage());
            log.debug("Could not create a temporary file for " + repoKey + " repository etags", e);
            throw e;
        }
    }

    /**
     * Returns whether content was copied, which tells updateEtags whether a separating newline is
     * needed.
     */
    private boolean copyEtagsIfExists(LocalRepo localRepository, OutputStream outputStream) throws IOException {
        if (localRepository.itemExists("etags")) {
            try (ResourceStreamHandle fileHandler = localRepository.getFileContent(localRepository.getRepoPath("etags"))) {
                IOUtils.copy(fileHandler.getInputStream(), outputStream);
            }
            return true;
        }

        return false;
    }

    /**
     * A non-null versionsResource means the stored virtual files are extended. Otherwise all three
     * files are built from scratch and the virtual repository's caches are reset. The three files
     * are built in one temporary directory and saved in a single call.
     */
    @Override
    public void updateVirtualIndexFiles(VirtualRepo virtualRepo, @Nullable RepoResource versionsResource, @Nullable DownloadRequestContext downloadRequestContext,
                                        @Nonnull String body, @Nonnull Set<EtagAggregatedEntry> newChildrenEtags) throws IOException {
        // Versions file + etags file + children etags file
        boolean appending = (versionsResource != null);
        log.debug("{} compact index files for virtual repository {}", (appending ? "Updating" : "Creating"), virtualRepo.getKey());

        try (GemsTempDir tempDir = new GemsTempDir("incrementalCompactIndex")) {
            File versionsFile = UpdateVersionsFile(virtualRepo, versionsResource, downloadRequestContext, body, tempDir);
            File etagsFile = updateEtagsFile(virtualRepo, appending, tempDir, versionsFile);
            File childrenEtagsFile = updateChildrenEtagsFile(virtualRepo.getKey(), newChildrenEtags, tempDir);

            atomicallyCopyToLocation(virtualRepo, versionsFile, etagsFile, childrenEtagsFile);
        }
    }

    /**
     * Copies the existing virtual versions content when a resource is given and appends body. Any
     * failure is logged and rethrown as a RuntimeException, so no files are saved for the virtual
     * repository.
     */
    @Nonnull
    private File UpdateVersionsFile(VirtualRepo virtualRepo, @Nullable RepoResource versionsResource,
                                    @Nullable DownloadRequestContext downloadRequestContext, @Nonnull String body, GemsTempDir tempDir) throws IOException {
        File versionsFile = File.createTempFile("versions", null, tempDir);
        try (OutputStream outputStream = new FileOutputStream(versionsFile)) {
            // Copy from existing versions file, if exists
            if (versionsResource != null) {
                try (ResourceStreamHandle handle = virtualRepo.getResourceStreamHandle(downloadRequestContext, versionsResource)) {
                    IOUtils.copy(handle.getInputStream(), outputStream);
                }
            }

            IOUtils.write(body, outputStream, Charset.defaultCharset());
        } catch (Exception e) {
            log.error("Couldn't read/write versions file in virtual repo {}: {}",
                    virtualRepo.getKey(), e.getMessage());
            log.debug("Couldn't read/write versions file in virtual repo " + virtualRepo.getKey(), e);
            throw new RuntimeException(e);
        }
        return versionsFile;
    }

    /**
     * When appending and an etags file exists, its cached virtual copy is read through an internal
     * request with redirects disabled and copied, followed by a newline. The new entry for the
     * versions file is then added.
     */
    @Nonnull
    private File updateEtagsFile(VirtualRepo virtualRepo, boolean appending, GemsTempDir tempDir, File versionsFile) throws IOException {
        File etagsFile = File.createTempFile("etags", null, tempDir);
        try (OutputStream outputStream = new FileOutputStream(etagsFile)) {
            if (appending && virtualRepo.itemExists("etags")) {
                RepoPath repoPath = virtualRepo.getRepoPath("etags");
                InternalArtifactoryRequest internalArtifactoryRequest =
                    InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
                DownloadRequestContext downloadContext = new DownloadRequestContext(internalArtifactoryRequest);
                RepoResource etagsResource = virtualRepo.getInfoFromVirtualCache(downloadContext);
                try (ResourceStreamHandle handle = virtualRepo.getResourceStreamHandle(downloadContext, etagsResource)) {
                    IOUtils.copy(handle.getInputStream(), outputStream);
                    IOUtils.write("\n", outputStream, Charset.defaultCharset());
                }
            }

            EtagEntry entry = writeNewEtagEntry(versionsFile, outputStream);

            // Clearing happens before the new entry is cached, so only the fresh entry remains for
            // this repository. Failures in this method are logged only, and the file built so far
            // is still returned and saved.
            if (!appending) {
                clearCaches(virtualRepo.getKey());
                HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
                haAddon.propagateGemsVersionsReindex(virtualRepo.getKey());
            }

            etags.put(new EtagsCacheKey(virtualRepo.getKey(), entry.getChecksum()), entry.getSize());
        } catch (Exception e) {
            log.error("Couldn't read/write etags file in virtual repo {}: {}",
                    virtualRepo.getKey(), e.getMessage());
            log.debug("Couldn't read/write etags file in virtual repo " + virtualRepo.getKey(), e);
        }
        return etagsFile;
    }

    /**
     * Computes the md5 and size of the just-built versions file and writes them as a single stash
     * entry.
     */
    @Nonnull
    private EtagEntry writeNewEtagEntry(File versionsFile, OutputStream outputStream) throws IOException {
        Pair<Long, ChecksumsInfo> sizeAndChecksums = ChecksumUtils.getSizeAndChecksumsInfo(new FileInputStream(versionsFile), ChecksumType.md5);
        EtagStash stash = new EtagStash();
        EtagEntry entry = new EtagEntry(sizeAndChecksums.getSecond().getMd5(), sizeAndChecksums.getFirst());
        stash.add(entry);
        IOUtils.write(stash.toString(), outputStream, Charset.defaultCharset());
        return entry;
    }

    /**
     * Writes each aggregated child etag with its toString on its own line, replacing any earlier
     * content. A write failure is logged and the file as written so far is returned.
     */
    @Nonnull
    private File updateChildrenEtagsFile(String repoKey, @Nonnull Set<EtagAggregatedEntry> newChildrenEtags,
                                         GemsTempDir tempDir) throws IOException {
        File childrenEtagsFile = File.createTempFile("children_etags", null, tempDir);
        try (OutputStream outputStream = new FileOutputStream(childrenEtagsFile)) {
            // Write the children's etags
            StringBuilder sb = new StringBuilder();
            newChildrenEtags.forEach(entry -> sb.append(entry.toString()).append("\n"));

            IOUtils.write(sb.toString(), outputStream, Charset.defaultCharset());
        } catch (Exception e) {
            log.error("Couldn't write children_etags file in virtual repo {}: {}",
                    repoKey, e.getMessage());
            log.debug("Couldn't write children_etags file in virtual repo " + repoKey, e);
        }
        return childrenEtagsFile;
    }

    /**
     * Pairs each temporary file with its fixed path in the virtual repository and hands all three
     * pairs to a single saveFilesInternal call.
     */
    private void atomicallyCopyToLocation(VirtualRepo virtualRepo, File versionsFile, File etagsFile, File childrenEtagsFile) {
        List<Pair<RepoPath, File>> files = new LinkedList<>();
        files.add(new Pair<>(virtualRepo.getRepoPath("versions"), versionsFile));
        files.add(new Pair<>(virtualRepo.getRepoPath("etags"), etagsFile));
        files.add(new Pair<>(virtualRepo.getRepoPath("children_etags"), childrenEtagsFile));
        repositoryService.saveFilesInternal(files);
    }

    /**
     * Lombok generates value-based equals and hashCode over both fields. The caches rely on this,
     * because every lookup builds a new key instance.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    private static class EtagsCacheKey {
        private final String repoKey;
        private final String checksum;
    }

    /**
     * Compared by repository key and package name together, so the same package name in different
     * repositories is cached separately.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    private static class PackageInfoChecksumsCacheKey {
        private final String repoKey;
        private final String packageName;
    }
}
