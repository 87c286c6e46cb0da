/*
 * Supplies RPM metadata for yum indexing and manages yum group files in a repository's repodata
 * folder. Metadata is first looked up as a JSON file in a cache folder under the data directory.
 * On a miss it is extracted from the artifact, cached, and written as properties on the artifact.
 * populateWithExistingYumGroup finds the configured group files under repodata and moves
 * plain-named ones to sha1-prefixed names in the sink's temp dir, adding gzipped copies. It
 * collects FileInfos for index entries and names for deletion. lazyInitIfNeeded sets the cache
 * dir, mapper and extractor, and the public metadata methods call it before any cache access.
 */
package org.talleto.addon.yum;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.license.LicensesAddon;
import org.talleto.addon.yum.indexer.ArtifactoryRpmArtifact;
import org.talleto.addon.yum.indexer.RpmRepoMetadataSink;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.metadata.extractor.RpmMetadataExtractor;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class YumServiceImpl implements InternalYumService {
    private static final Logger log = LoggerFactory.getLogger(YumServiceImpl.class);

    /**
     * Cache folder under the data dir; each entry lives at <dataDir>/.rpmcache/<repoKey>/<path>.
     */
    public static final String RPM_CACHE_DIR = ".rpmcache";

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private PropertiesService propertiesService;

    /**
     * Guard for lazyInitIfNeeded; it flips to true only after all three fields below are assigned.
     */
    private boolean initialized = false;
    private File rpmCacheDir;
    private ObjectMapper objectMapper;
    private RpmMetadataExtractor rpmMetadataExtractor;

    @Override
    public RpmMetadata getMetadataForRepoPath(ArtifactoryRpmArtifact artifact) {
        lazyInitIfNeeded();
        RpmMetadata rpmMetadata = getCachedRpmMetadata(artifact.getFileInfo());
        if (rpmMetadata != null) {
            // The cache is keyed by repo path, so the relative path is refreshed from the current
            // artifact rather than trusted from the stored JSON.
            rpmMetadata.artifactRelativePath = artifact.getRelativePath();
            return rpmMetadata;
        }
        rpmMetadata = extractRpmMetadata(artifact);
        if (rpmMetadata != null) {
            saveCachedRpmMetadata(artifact.getFileInfo(), rpmMetadata);
            addMetadataProperties(artifact, rpmMetadata);
        }
        return rpmMetadata;
    }

    @Override
    public void evictCachedRpmMetadata(RepoPath repoPath) {
        lazyInitIfNeeded();
        File cachedMdFile = getCachedMdFile(repoPath);
        if (cachedMdFile.exists()) {
            cachedMdFile.delete();
            if (log.isTraceEnabled()) {
                log.trace("Cached rpm metadata deleted [" + cachedMdFile.getAbsolutePath() + "]");
            }
        }
    }

    /**
     * Reads the artifact's current properties, adds the rpm.metadata.* keys, and writes the whole
     * set back. The epoch is converted to text, for example 0 becomes "0".
     */
    private void addMetadataProperties(ArtifactoryRpmArtifact artifact, RpmMetadata metadata) {
        RepoPath path = artifact.getFileInfo().getRepoPath();
        Properties properties = propertiesService.getProperties(path);
        properties.put("rpm.metadata.name", metadata.name);
        properties.put("rpm.metadata.arch", metadata.architecture);
        properties.put("rpm.metadata.version", metadata.version);
        properties.put("rpm.metadata.license", metadata.license);
        properties.put("rpm.metadata.release", metadata.release);
        properties.put("rpm.metadata.epoch", Integer.toString(metadata.epoch));
        properties.put("rpm.metadata.group", metadata.group);
        properties.put("rpm.metadata.vendor", metadata.vendor);
        properties.put("rpm.metadata.summary", metadata.summary);
        propertiesService.setProperties(path, properties, true);

        // Only one separator kind is applied, checked in the order "and", "or", "/". contains is a
        // plain substring test, and surrounding spaces are kept. For example, "GPLv2 and MIT"
        // gives "GPLv2 " and " MIT", and "MIT/BSD" gives "MIT" and "BSD".
        if (StringUtils.isNotEmpty(metadata.license)) {
            String[] licenseNames;
            if (metadata.license.contains("and")) {
                licenseNames = metadata.license.split("and");
            } else if (metadata.license.contains("or")) {
                licenseNames = metadata.license.split("or");
            } else if (metadata.license.contains("/")) {
                licenseNames = metadata.license.split("/");
            } else {
                licenseNames = new String[]{metadata.license};
            }
            // The licenses addon is looked up from the application context on each call rather
            // than injected.
            LicensesAddon licensesAddon = ContextHelper.get().beanForType(AddonsManager.class)
                    .addonByType(LicensesAddon.class);
            licensesAddon.setLicensePropsOnPath(path, licenseNames);
        }
    }

    private void lazyInitIfNeeded() {
        if (!initialized) {
            // The cache folder is created if absent. mkdirs' result is not checked, so a failure
            // surfaces later as unreadable or unwritable cache files.
            rpmCacheDir = new File(ArtifactoryHome.get().getDataDir(), RPM_CACHE_DIR);
            rpmCacheDir.mkdirs();
            objectMapper = new ObjectMapper();
            // Map entries whose value is null are left out of the cached JSON.
            objectMapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
            rpmMetadataExtractor = new RpmMetadataExtractor();
            initialized = true;
        }
    }

    @Nullable
    private RpmMetadata getCachedRpmMetadata(FileInfo fileInfo) {
        try {
            File cachedMdFile = getCachedMdFile(fileInfo.getRepoPath());
            if (!cachedMdFile.canRead()) {
                return null;
            }
            // Stale when the artifact changed after the cache file was written. For example, an
            // artifact modified at 2000 ms with a cache file at 1500 ms returns null, while equal
            // times count as fresh.
            if (fileInfo.getLastModified() > cachedMdFile.lastModified()) {
                //Seems to be obsolete. Will be overridden when serializing
                log.debug("Cached rpm metadata seem to be obsolete [" + fileInfo.getRepoPath() + "]");
                return null;
            }
            if (log.isTraceEnabled()) {
                log.trace("Cached rpm metadata found [" + fileInfo.getRepoPath() + "]");
            }
            return objectMapper.readValue(cachedMdFile, RpmMetadata.class);
        } catch (IOException e) {
            // The error level gets only the message; the full stack trace goes to debug.
            log.error("Could not get cached rpm metadata [" + fileInfo.getRepoPath() + "]", e.getMessage());
            log.debug("Could not get cached rpm metadata [" + fileInfo.getRepoPath() + "]", e);
        }
        return null;
    }

    /**
     * Any exception from the extractor is turned into null, logged with the path and sha1 so the
     * failing file can be identified.
     */
    private RpmMetadata extractRpmMetadata(ArtifactoryRpmArtifact artifact) {
        try {
            return rpmMetadataExtractor.extract(artifact);
        } catch (Exception e) {
            String errMsg = "Error occurred while extracting RPM metadata for " + artifact.getFileInfo().getRepoPath() +
                    " with sha1: " + artifact.getFileInfo().getSha1();
            log.error(errMsg + ": {}", e.getMessage());
            log.debug(errMsg, e);
            return null;
        }
    }

    /**
     * Writing gives the cache file a new modification time, which makes it fresh for the check in
     * getCachedRpmMetadata. Failures are only logged, so the metadata is still returned and
     * properties still set by the caller.
     */
    private void saveCachedRpmMetadata(FileInfo fileInfo, final RpmMetadata rpmMetadata) {
        try {
            File cachedMdFile = getCachedMdFile(fileInfo.getRepoPath());
            File parentFile = cachedMdFile.getParentFile();
            // Parent folders mirror the repo path under the cache dir and must exist before
            // writeValue can create the file.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            } else {
                log.debug("Overriding cached rpm metadata [" + fileInfo.getRepoPath() + "]");
            }
            objectMapper.writeValue(cachedMdFile, rpmMetadata);
            if (log.isTraceEnabled()) {
                log.trace("Cached rpm metadata saved [" + cachedMdFile.getAbsolutePath() + "]");
            }
        } catch (Exception e) {
            log.error("Could not save cache rpm metadata [" + fileInfo.getRepoPath() + "]", e.getMessage());
            log.debug("Could not save cache rpm metadata [" + fileInfo.getRepoPath() + "]", e);
        }
    }

    private File getCachedMdFile(RepoPath repoPath) {
        // For example, repo key "rpms" and path "a/b.rpm" map to <rpmCacheDir>/rpms/a/b.rpm.
        return new File(rpmCacheDir, repoPath.getRepoKey() + "/" + repoPath.getPath());
    }

    @Override
    public List<String> populateWithExistingYumGroup(RepoPath yumRepoFolder, RpmRepoMetadataSink sink, RpmRepoMetadataWriterContext
            rpmIndexerContext) {
        // Returns the names under repodata that the caller should delete. The list is empty when
        // repodata is missing, the repo has no local descriptor, the children list is null, or no
        // group file matches.
        RepoPath repoData = new RepoPathImpl(yumRepoFolder, "repodata");
        List<String> groupFilesToDelete = Lists.newArrayList();
        if (repoService.exists(repoData)) {
            List<String> repoDataChildren = repoService.getChildrenNames(repoData);
            LocalRepoDescriptor hostingLocalRepo = repoService.localRepoDescriptorByKey(repoData.getRepoKey());
            if (hostingLocalRepo != null && repoDataChildren != null) {
                // The repo's group file names setting is a comma-separated list, for example
                // "comps.xml,groups.xml".
                List<String> groupFileNames = PathUtils.delimitedListToStringList(hostingLocalRepo.getYumGroupFileNames(),
                        ",");
                Set<String> filteredGroupFiles = YumGroupFileUtility.filterAndGetYumGroupFileNames(repoDataChildren,
                        groupFileNames);
                if (log.isDebugEnabled()) {
                    log.debug("All group files found under repodata {} dir: {}", repoData.getPath(),
                            PathUtils.collectionToDelimitedString(filteredGroupFiles));
                }
                if (!filteredGroupFiles.isEmpty()) {
                    List<FileInfo> indexEntries = Lists.<FileInfo>newArrayList();
                    // handleGroupFiles fills both groupFilesToDelete and indexEntries, and it also
                    // mutates filteredGroupFiles; only afterwards are the entries handed to the
                    // indexer context.
                    handleGroupFiles(filteredGroupFiles, repoData, sink, groupFilesToDelete, indexEntries);

                    YumGroupFileUtility.populateGroupIndexEntries(indexEntries, rpmIndexerContext);
                }
            }
        }
        return groupFilesToDelete;
    }

    /**
     * Plain-named files are the ones just deployed; sha1-prefixed names are earlier processed
     * copies and are skipped in the loop. A plain file whose prefixed twin already exists goes to
     * handleIdenticalGroupFile; otherwise it goes to handleNewGroupFile. After the loop the set is
     * pruned, and every prefixed file that was not already indexed or marked for deletion becomes
     * an index entry.
     */
    private void handleGroupFiles(Set<String> existingYumGroupFileNames, RepoPath repoDataDir, RpmRepoMetadataSink sink,
            List<String> markedForDeletion, List<FileInfo> infosForIndexEntries) {

        List<String> addToIndex = Lists.newArrayList();
        List<String> notPrependedGroupFiles = Lists.newArrayList();
        for (String yumGroupFileName : existingYumGroupFileNames) {
            if (YumGroupFileUtility.isChecksumPrependedName(yumGroupFileName)) {
                log.trace("Found Group file {} in repodata dir. ", yumGroupFileName);
                continue;
            }
            notPrependedGroupFiles.add(yumGroupFileName);
            // New prefixed files are written to the sink's temp dir, not into repodata itself.
            RepoPath tmpDir = new RepoPathImpl(sink.getTempDir(), "repodata/");
            RepoPath originalGroupFile = new RepoPathImpl(repoDataDir, yumGroupFileName);
            FileInfo groupFileInfo = repoService.getFileInfo(originalGroupFile);
            // For example, comps.xml with sha1 abc123 becomes "abc123-comps.xml", so identical
            // content always yields the same name.
            String checksumPrependedName = groupFileInfo.getSha1() + "-" + yumGroupFileName;

            if (repoService.exists(new RepoPathImpl(repoDataDir, checksumPrependedName))) {
                log.info("Found an identical group file {}, to group file {} that was deployed. keeping the old group file", checksumPrependedName, yumGroupFileName);
                handleIdenticalGroupFile(existingYumGroupFileNames, repoDataDir, infosForIndexEntries, addToIndex, yumGroupFileName, originalGroupFile);
            } else {
                log.debug("New group file found {}, adding to index", yumGroupFileName);
                handleNewGroupFile(existingYumGroupFileNames, markedForDeletion, infosForIndexEntries, yumGroupFileName, originalGroupFile, checksumPrependedName, tmpDir);
            }
        }
        // The removals wait until the loop ends, because changing a set while a for-each loop
        // iterates over it fails with standard collection iterators.
        existingYumGroupFileNames.removeAll(addToIndex);
        //clean the deletion & not prepended group files from the remaining group files list
        existingYumGroupFileNames.removeAll(markedForDeletion);
        // Plain names are removed too, since they were moved or undeployed above and no longer
        // exist in repodata.
        existingYumGroupFileNames.removeAll(notPrependedGroupFiles);
        // Whatever remains are prefixed files not replaced by a new upload, and they are indexed
        // as they stand.
        for (String remainingYumGroupFileName : existingYumGroupFileNames) {
            log.debug("Adding index entry for remaining group file {}", remainingYumGroupFileName);
            infosForIndexEntries.add(repoService.getFileInfo(new RepoPathImpl(repoDataDir, remainingYumGroupFileName)));
        }
    }

    private void handleNewGroupFile(Set<String> groupFilesInRepodata, List<String> markedForDeletion,
            List<FileInfo> infosForIndexEntries, String yumGroupFileName, RepoPath originalGroupFile,
            String checksumPrependedName, RepoPath tmpDir) {

        // 1. prepend the xml with the checksum
        RepoPath checksumPrependedPath = new RepoPathImpl(tmpDir, checksumPrependedName);
        // Moves the uploaded file, so it no longer sits under its plain name in repodata. Its
        // FileInfo is then read from the new prefixed path.
        repoService.move(originalGroupFile, checksumPrependedPath, false, true, false);
        FileInfo openFileInfo = repoService.getFileInfo(checksumPrependedPath);

        // 2. get or create the gz for the xml
        log.debug("Creating gz file for {}", checksumPrependedPath);
        // A null result means the gz could not be made, and only the xml is indexed.
        FileInfo gzFileInfo = generateAndGetYumGroupGzFile(openFileInfo);
        if (gzFileInfo != null) {
            // 3. prepend and add its digest
            RepoPath prependedGzPath = new RepoPathImpl(tmpDir, gzFileInfo.getSha1() + "-" + yumGroupFileName + ".gz");
            log.debug("Renaming new gz file {} to correct name {}", gzFileInfo.getRepoPath().getPath(),
                    prependedGzPath.getPath());
            MoveMultiStatusHolder moveStatus = repoService.move(gzFileInfo.getRepoPath(), prependedGzPath,
                    false, false, false);
            // A failed rename is only warned about, and the FileInfo is still read from the target
            // path.
            if (moveStatus.hasErrors()) {
                log.warn("Can't rename {} to {} : {}", new Object[]{gzFileInfo.getRepoPath(), prependedGzPath,
                        moveStatus.getLastError().getMessage()});
            }
            infosForIndexEntries.add(repoService.getFileInfo(prependedGzPath));
        }
        infosForIndexEntries.add(openFileInfo);
        //We will add the new group files, so delete old matching ones
        List<String> matchingOldGroupFiles = YumGroupFileUtility.getMatchingGroupFilesByBaseName(
                yumGroupFileName, groupFilesInRepodata);
        // The new files replace earlier group files with the same base name, so those are queued
        // for deletion and excluded from the remaining-files indexing.
        markedForDeletion.addAll(matchingOldGroupFiles);
        if (log.isDebugEnabled()) {
            log.debug("Added old matching group files to deletion list: {}", PathUtils.collectionToDelimitedString
                    (matchingOldGroupFiles));
        }
    }

    /**
     * The content already exists under its prefixed name, so the upload is undeployed and the
     * existing prefixed files with the same base name are indexed. Recording them in addToIndex
     * removes them from the set so handleGroupFiles does not index them twice.
     */
    private void handleIdenticalGroupFile(Set<String> existingYumGroupFileNames, RepoPath repoDataDir, List<FileInfo>
            infosForIndexEntries, List<String> addToIndex, String yumGroupFileName, RepoPath originalGroupFile) {
        // if we have a similar digested name of the group file as the xml, that's means we already have the xml & the gz.
        // We can add the existing group files xml & gz to the index entries list.
        // We don't have to delete the same files that we will later add.
        // just delete the new uploaded group file from the deployedContent
        BasicStatusHolder deleteStatus = repoService.undeploy(originalGroupFile, false, false);

        // A failed undeploy is only warned about; indexing of the existing files proceeds
        // regardless.
        if (deleteStatus.hasErrors() && log.isWarnEnabled()) {
            log.warn("Already existing group file {} cannot be deleted: {}",
                    originalGroupFile.toPath(), deleteStatus.getLastError().getMessage());
        }

        List<String> existingGroupFiles = YumGroupFileUtility.getMatchingGroupFilesByBaseName(
                yumGroupFileName, existingYumGroupFileNames);
        //add the existing group file to index
        for (String existingGroupFile : existingGroupFiles) {
            infosForIndexEntries.add(repoService.getFileInfo(new RepoPathImpl(repoDataDir, existingGroupFile)));
            addToIndex.add(existingGroupFile);
        }
    }


    /**
     * Builds the gz beside the xml under the xml name plus ".gz". It returns null when the xml has
     * no parent path or is not found. try-with-resources closes the stream handle on every path.
     */
    private FileInfo generateAndGetYumGroupGzFile(FileInfo xmlFileInfo) {
        RepoPath xmlGroupPath = xmlFileInfo.getRepoPath();
        try (ResourceStreamHandle handle = repoService.getResourceStreamHandle(xmlGroupPath)) {
            RepoPath repoPathParent = xmlGroupPath.getParent();
            if (repoPathParent != null) {
                RepoPathImpl gzGroupPath = new RepoPathImpl(repoPathParent, xmlGroupPath.getName() + ".gz");
                FileInfo gzFileInfo;
                // add the gz file if it does not exist or is not younger than the source xml file
                if (repoService.exists(gzGroupPath)) {
                    gzFileInfo = repoService.getFileInfo(gzGroupPath);
                    // An existing gz is regenerated when its age is at least the xml's age;
                    // otherwise it is reused as is.
                    if (gzFileInfo.getAge() >= xmlFileInfo.getAge()) {
                        gzFileInfo = deployAndGetNewYumGzGroupFile(handle.getInputStream(), gzGroupPath);
                    }
                } else {
                    gzFileInfo = deployAndGetNewYumGzGroupFile(handle.getInputStream(), gzGroupPath);
                }
                return gzFileInfo;
            }
        } catch (ItemNotFoundRuntimeException e) {
            log.debug("", e);
            log.warn("Could not find\\create gz file for group '{}', adding only the xml file.",
                    xmlGroupPath.getName());
        }
        return null;
    }

    /**
     * Save failures are only logged, and the FileInfo is still requested from the gz path
     * afterwards.
     */
    private FileInfo deployAndGetNewYumGzGroupFile(InputStream gzInputStream, RepoPathImpl gzGroupPath) {

        try {
            // The adapter compresses lazily, so the xml stream is read only while saveFileInternal
            // consumes the returned input.
            repoService.saveFileInternal(gzGroupPath, new YumGroupInputStreamFromOutputStream(gzInputStream));
        } catch (RepoRejectException | IOException e) {
            log.debug("", e);
            log.warn("Can't save newly created xml.gz file {}", gzGroupPath.getPath());
        }
        return repoService.getFileInfo(gzGroupPath);
    }

    /**
     * Turns gzip compression into an InputStream. saveFileInternal reads from it, and the base
     * class calls write with a sink whose bytes become that input.
     */
    private static class YumGroupInputStreamFromOutputStream extends OutputToInputStream {
        private InputStream sourceStream;

        YumGroupInputStreamFromOutputStream(InputStream sourceStream) {
            this.sourceStream = sourceStream;
        }

        @Override
        protected void write(OutputStream sink) throws IOException {
            GZIPOutputStream output = new GZIPOutputStream(sink);
            // Copies the whole xml into the compressor and then closes the source stream.
            IOUtils.copy(sourceStream, output);
            sourceStream.close();
            // finish writes the gzip trailer without closing sink, so the bytes are complete while
            // closing the sink stays with the caller.
            output.finish();
        }
    }
}
