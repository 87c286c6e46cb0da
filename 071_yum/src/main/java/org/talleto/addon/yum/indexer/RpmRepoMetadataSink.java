package org.talleto.addon.yum.indexer;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.common.ConstantValues;
import org.talleto.fs.ItemInfo;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.common.RepositoryRuntimeException;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific implementation of {@link org.jalrenor.metadata.api.MetadataSink} for RPM metadata.
 */
public class RpmRepoMetadataSink implements MetadataSink {

    private static final Logger log = LoggerFactory.getLogger(RpmRepoMetadataSink.class);
    /**
     * YumIndexChecker.isLocalGenerated recognizes paths by this same prefix.
     */
    public static final String TEMP_FILE_PREFIX = "_tmp_";
    protected RepoPath rootRepoDir;

    // Temp dir that is used for YUM calculation.
    private RepoPath tmpSavedRepoDataDir;

    //Path to yum repoDataRepoPath
    private RepoPath repodataDir;

    private static final String GZ = ".gz";

    public RpmRepoMetadataSink(RepoPath rootRepoDir) {
        this.rootRepoDir = rootRepoDir;
        this.repodataDir = new RepoPathImpl(rootRepoDir, "repodata/");
        // The nanoTime and hashCode suffix makes it unlikely that two sink instances on the same
        // root share a temp folder.
        this.tmpSavedRepoDataDir =
                new RepoPathImpl(rootRepoDir, TEMP_FILE_PREFIX + System.nanoTime() + this.hashCode());
    }

    public RepoPath getRootRepoDir() {
        return rootRepoDir;
    }

    /**
     * Temporary directory to collect indices that calculated
     * @return  RepoPath
     */
    public RepoPath getTempDir() {
        return tmpSavedRepoDataDir;
    }

    /**
     * The repodata directory in the final destination
     * @return  RepoPath
     */
    public RepoPath getRepodataDir() {
        return repodataDir;
    }

    public void write(String relativePath, InputStream metadata) {
        InternalRepositoryService repositoryService = InternalContextHelper.get()
                .beanForType(InternalRepositoryService.class);
        try {
            // Metadata goes into the temp folder, not into repodata. It becomes visible only after
            // moveRepoDataToFinalDestination.
            repositoryService.saveFileInternal(new RepoPathImpl(tmpSavedRepoDataDir, relativePath), metadata);
        } catch (RepoRejectException | BinaryRejectedException | IOException e) {
            // Checked storage failures are rethrown unchecked, so one failed write aborts the
            // caller.
            throw new RepositoryRuntimeException(e);
        }finally {
            // The stream is closed whether or not the save succeeds, so callers must not reuse it.
            IOUtils.closeQuietly(metadata);
        }
    }

    /**
     * Moves created metadata files to the final destination.
     */
    public void moveRepoDataToFinalDestination() {
        RepositoryService repositoryService = InternalContextHelper.get().getRepositoryService();
        // Expects the writer to have used relative paths under "repodata/". Anything else left in
        // the temp folder is not moved.
        RepoPathImpl src = new RepoPathImpl(tmpSavedRepoDataDir, "repodata/");
        log.debug("Moving index at {} to final destination {}/{}", src, rootRepoDir,
                "repodata/");
        MoveMultiStatusHolder statusHolder = repositoryService.move(src, rootRepoDir, false, true, false);
        // A failed move is only logged. The old index stays in place, and the temp folder remains
        // until deleteTempRepoData runs.
        if (statusHolder.isError()) {
            log.error("Can't move newly created index to {} : {}, {}",
                    repodataDir,
                    statusHolder.getLastError().getMessage(),
                    statusHolder.getLastError().getException());
        }
    }

    public void deleteOldIndices(RepoMetadataWriterContext context, RepositoryService repositoryService) {
        List<String> indexFilesToRemove =
                collectOldIndexFilesToRemove(repositoryService.getChildren(repodataDir), context);
        deleteOldIndexFiles(indexFilesToRemove, repositoryService);
    }

    /**
     * Deletes temporary index folder used for indexing content.
     */
    public void deleteTempRepoData() {
        RepositoryService repositoryService = InternalContextHelper.get().getRepositoryService();
        log.debug("Deleting temp YUM calculation directory {}", tmpSavedRepoDataDir);
        repositoryService.undeploy(tmpSavedRepoDataDir, false);
    }

    /**
     * Deletes the given old index files from the {@code repodata} directory.
     *
     * @param indexFilesToRemove index file names to delete from the artifactory filesystem
     */
    public void deleteOldIndexFiles(List<String> indexFilesToRemove, RepositoryService repositoryService) {
        if (log.isDebugEnabled()) {
            log.debug("Discarding old Index files: {}", PathUtils.collectionToDelimitedString(indexFilesToRemove));
        }
        for (String indexToRemove : indexFilesToRemove) {
            // Names are resolved relative to repodataDir.
            RepoPathImpl removePath = new RepoPathImpl(repodataDir, indexToRemove);
            try {
                BasicStatusHolder statusHolder = repositoryService.undeploy(removePath, false, false);
                // A failure on one file is logged, and the loop continues with the rest.
                if (statusHolder.hasErrors() || (statusHolder.hasWarnings() && log.isWarnEnabled())) {
                    log.warn("Can't delete index file {} : {}", removePath,
                            statusHolder.hasErrors() ? statusHolder.getLastError().getMessage() :
                                    statusHolder.getLastWarning().getMessage());
                }
            } catch (Exception e) {
                // The catch-all keeps one bad file from stopping deletion of the others.
                log.error("Can't delete index file {} : {}", removePath, e);
            }
        }
    }

    /**
     * Collect the old index files to remove, keeping the configured number of history files per metadata type.
     */
    private List<String> collectOldIndexFilesToRemove(final List<ItemInfo> currentRepoDataDirIndices,
            RepoMetadataWriterContext context) {
        log.debug("Collecting old index files to remove");
        Multimap<String, ItemInfo> indexFiles = getIndexFilesInFolder(currentRepoDataDirIndices);
        log.debug("Found {} old index files", indexFiles.size());
        List<String> indexFilesToRemove = Lists.newArrayList();
        // Example: with 3 cycles and 5 primary files, the 2 oldest are removed.
        int numberOfHistoryCycles = ConstantValues.rpmMetadataHistoryCyclesToKeep.getInt();
        log.trace("Rpm history cycles per each metadata type files is: {}", numberOfHistoryCycles);
        getFilesToDeleteByHistoryCycle(indexFilesToRemove, numberOfHistoryCycles, indexFiles, "primary");
        getFilesToDeleteByHistoryCycle(indexFilesToRemove, numberOfHistoryCycles, indexFiles, "other");
        // Compressed and plain module files are grouped separately, so each keeps its own history
        // count.
        getFilesToDeleteByHistoryCycle(indexFilesToRemove, numberOfHistoryCycles, indexFiles, "modules.gz");
        getFilesToDeleteByHistoryCycle(indexFilesToRemove, numberOfHistoryCycles, indexFiles, "modules");
        cleanFileListFiles(context, indexFiles, indexFilesToRemove, numberOfHistoryCycles);
        if (log.isDebugEnabled()) {
            log.debug("Old index files that will be removed after while keeping some files for history: {}",
                    PathUtils.collectionToDelimitedString(indexFilesToRemove));
        }
        return indexFilesToRemove;
    }

    /**
     * in case file list file is not calculated, we delete all old filelist files,
     * otherwise we keep the configured number of history files
     * @param context  RepoMetadataWriterContext
     * @param indexFiles Multimap
     * @param indexFilesToRemove List
     * @param numberOfHistoryCycles int
     */
    private void cleanFileListFiles(RepoMetadataWriterContext context, Multimap<String, ItemInfo> indexFiles,
            List<String> indexFilesToRemove, int numberOfHistoryCycles) {
        // When file lists are not calculated, every existing filelists file is removed and none is
        // kept for history.
        if(!context.isCalculateFileList()){
            indexFiles.get("filelists").forEach(file -> {
                indexFilesToRemove.add(file.getName());
            });
        }else {
            getFilesToDeleteByHistoryCycle(indexFilesToRemove, numberOfHistoryCycles, indexFiles,
                    "filelists");
        }
    }

    /**
     * we don't save all the history of the repodata file but just some, otherwise we will have too many files.
     * in total no matter what there should not be more then historyCycleSize of that
     * specific index file.
     * @param indexFilesToRemove array list of all the filename we want to remove
     * @param historyCycleSize how many files we want to save in total
     * @param indexFilesInFolder Multimap that is containing all the index files grouped by metadata type
     * @param metadataType the type of the specific xml file, filelist primary other etc
     */
    private void getFilesToDeleteByHistoryCycle(List<String> indexFilesToRemove, int historyCycleSize,
            Multimap<String, ItemInfo> indexFilesInFolder,
            String metadataType) {

         Collection<ItemInfo> fileList = indexFilesInFolder.get(metadataType);
         int numberOfFiles = fileList.size();
        // At or below the limit, nothing is removed. A limit of zero or less removes every file of
        // that type.
        if (numberOfFiles > historyCycleSize) {
            int numberOfFilesToDelete = numberOfFiles - historyCycleSize;
            log.debug("Passed the allowed number of history cycle files in repodata per {}, removing {} old files",
                    metadataType, numberOfFilesToDelete);
            // The sort is stable, so files with equal timestamps keep their listing order.
            fileList.stream()
                    .sorted(Comparator.comparingLong(ItemInfo::getLastModified)) // oldest first
                    .limit(numberOfFilesToDelete)
                    .forEach(file -> indexFilesToRemove.add(file.getName()));
        }
    }

    /**
     * Collect all the index files of the repo data in the repository, we need to separate to bunches by their
     * metadata type so we would be able to delete the oldest files while we keep a pre defined amount of them.
     * @param currentRepoDataDirIndices Collection of the ItemInfo for each file in the repo data folder
     * @return  a  multimap - the key is the metadata type, the values are the matching files
     */
    private Multimap<String, ItemInfo> getIndexFilesInFolder(List<ItemInfo> currentRepoDataDirIndices) {
        Multimap<String, ItemInfo> indexFilesInFolder;
        // LinkedListMultimap keeps insertion order, and adding through get(key) writes into the
        // multimap itself.
        indexFilesInFolder = LinkedListMultimap.create();
        for (ItemInfo file : currentRepoDataDirIndices) {
            String indexFileName = file.getName();
            // ends with suffix, can be one of: primary.xml.gz, filelists.xml.gz, other.xml.gz, modules.yaml
            // or modules.yaml.gz
            if (indexFileName.endsWith("primary.xml" + GZ)) {
                indexFilesInFolder.get("primary").add(file);
            } else if (indexFileName.endsWith("filelists.xml" + GZ)) {
                indexFilesInFolder.get("filelists").add(file);
            } else if (indexFileName.endsWith("other.xml" + GZ)) {
                indexFilesInFolder.get("other").add(file);
            } else if (indexFileName.endsWith("modules.yaml")) {
                indexFilesInFolder.get("modules").add(file);
            } else if (indexFileName.endsWith("modules.yaml" + GZ)) {
                indexFilesInFolder.get("modules.gz").add(file);
            }
        }
        return indexFilesInFolder;
    }
}
