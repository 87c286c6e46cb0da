/*
 * Builds the yum repodata of a virtual repository from the primary, filelists, other and (when any
 * exist) modules indexes gathered by the collector. writeMetadata streams each merger's output
 * into a temp directory owned by this instance. It then runs each merged file through the index
 * file creator and saves the result through the sink under the repo root. Each written-file record
 * is added to the one writer context made at construction, and that context drives writing
 * repomd.xml. The collector's checksums then go onto repomd.xml as properties, and the sink drops
 * superseded index files; the temp directory is gone after writeMetadata, so each run needs a
 * fresh instance.
 */
package org.talleto.addon.yum.virtual.index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.talleto.addon.yum.util.YumUtils;
import org.talleto.addon.yum.virtual.indexer.RpmVirtualRepoMetadataSink;
import org.talleto.addon.yum.virtual.merge.YumFilelistsIndexMerger;
import org.talleto.addon.yum.virtual.merge.YumMerger;
import org.talleto.addon.yum.virtual.merge.YumModulesIndexMerger;
import org.talleto.addon.yum.virtual.merge.YumOtherIndexMerger;
import org.talleto.addon.yum.virtual.merge.YumPrimaryIndexMerger;
import org.talleto.md.Properties;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.fs.MutableVfsFile;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;
import org.jalrenor.metadata.model.RpmWrittenMetadata;
import org.jalrenor.metadata.yum.writer.YumIndexFileCreator;
import org.jalrenor.metadata.yum.writer.YumRepoMetadataWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YumVirtualRepoMetadataWriter {

    private static final Logger log = LoggerFactory.getLogger(YumVirtualRepoMetadataWriter.class);

    /**
     * Base index names, used as the names of the final metadata files passed to the index creator.
     */
    public static final String PRIMARY = "primary";
    public static final String FILELISTS = "filelists";
    public static final String OTHER = "other";
    public static final String MODULES = "modules";

    /**
     * The MERGED_* values are only temp file prefixes: Files.createTempFile puts a random part
     * between prefix and suffix, giving a file such as primary-merged<random>.xml.
     */
    private static final String MERGED_SUFFIX = "-merged";
    private static final String MERGED_PRIMARY = PRIMARY + MERGED_SUFFIX;
    private static final String MERGED_FILELISTS = FILELISTS + MERGED_SUFFIX;
    private static final String MERGED_OTHER = OTHER + MERGED_SUFFIX;
    private static final String MERGED_MODULES = MODULES + MERGED_SUFFIX;

    public static final String XML = ".xml";
    public static final String YAML = ".yaml";

    public static final String REPOMD_XML = "repomd.xml";

    private final InternalRepositoryService repoService;
    private final RepoPath yumRepoRootPath;
    private final YumVirtualIndexesCollector indexesCollector;
    private final RpmVirtualRepoMetadataSink sink;
    /**
     * Created once per instance; writeIndices adds each written file's record here, and the same
     * object is later handed to the repomd.xml writer and to deleteOldIndices.
     */
    private final RpmRepoMetadataWriterContext context;

    //Temp dir for writing updated index files
    private File tempDir;
    /**
     * Set together with tempDir in createTempDir and used as the parent for both the merged files
     * and the index creator's output.
     */
    private Path tempDirPath;

    YumVirtualRepoMetadataWriter(RepoPath yumRepoRootPath,
            InternalRepositoryService repoService,
            YumVirtualIndexesCollector indexesCollector)
            throws IOException {
        this.yumRepoRootPath = yumRepoRootPath;
        this.repoService = repoService;
        this.indexesCollector = indexesCollector;
        this.sink = new RpmVirtualRepoMetadataSink(yumRepoRootPath);
        // If creating the temp directory fails, the constructor throws before the writer context
        // is built.
        createTempDir();
        this.context = getWriterContext();
    }

    private RpmRepoMetadataWriterContext getWriterContext() {
        // Signing is turned on only when the passphrase returned for a null argument passes
        // YumUtils' validity check.
        String passphrase = YumUtils.getEffectivePassphrase(null);
        boolean sign = YumUtils.isPassphraseValid(passphrase);
        return YumUtils.getRpmMetadataWriter(passphrase, sign, null);
    }

    private void createTempDir() throws IOException {
        try {
            // The current time plus a random UUID gives each writer its own directory under the
            // system temp path.
            tempDir = new File(FileUtils.getTempDirectoryPath(), "yum-" + System.currentTimeMillis() + "-" + UUID.randomUUID());
            FileUtils.forceMkdir(tempDir);
            tempDirPath = tempDir.toPath();
        } catch (IOException ioe) {
            // tempDir is assigned before forceMkdir, so it is non-null here for both the log
            // message and the cleanup.
            log.error("Error creating temp folder for yum virtual metadata at location {}: {}", tempDir.toPath(),
                    ioe.getMessage());
            FileUtils.deleteQuietly(tempDir);
            throw ioe;
        }
    }

    /**
     * The order is fixed: the merged indexes must exist before writeIndices, repomd.xml must be
     * written before its properties are set, and old indices are deleted last, from the records in
     * the finished context.
     */
    void writeMetadata() throws Exception {
        try {
            if (log.isInfoEnabled()) {
                log.info("Writing merged yum metadata for path {}", yumRepoRootPath.toPath());
            }

            // Each merge is drained fully into its own temp file before the next one starts.
            Path mergedPrimary = writeMergedIndexToFileSystem(new YumPrimaryIndexMerger(indexesCollector.primaryIndexes, repoService),
                    MERGED_PRIMARY, XML);
            Path mergedFilelists = writeMergedIndexToFileSystem(new YumFilelistsIndexMerger(indexesCollector.filelistsIndexes, repoService),
                    MERGED_FILELISTS, XML);
            Path mergedOther = writeMergedIndexToFileSystem(new YumOtherIndexMerger(indexesCollector.otherIndexes, repoService),
                    MERGED_OTHER, XML);
            Path mergedModules = null;
            // Modules are optional: with no modules indexes, mergedModules stays null and
            // writeIndices writes no modules file.
            if (!indexesCollector.modulesIndexes.isEmpty()) {
                mergedModules = writeMergedIndexToFileSystem(new YumModulesIndexMerger(indexesCollector.modulesIndexes, repoService),
                        MERGED_MODULES, YAML);
            }
            //Write merged indices to writer context
            RpmRepoMetadataWriterContext writerContext = writeIndices(mergedPrimary, mergedFilelists, mergedOther, mergedModules);
            //Write repomd.xml
            YumRepoMetadataWriter.writeRepoMetadataXml(writerContext, sink);
            //Write aggregated checksums properties on repomd.xml
            writeRepomdChecksumProps();
            //Delete excess merged indices files if there are any.
            sink.deleteOldIndices(writerContext, repoService);
        } finally {
            // Runs on success and on failure, so merged and created files never outlive the call.
            if (tempDir != null) {
                FileUtils.deleteQuietly(tempDir);
            }
        }
    }

    /**
     * A missing virtual repository is an error, but a missing repomd.xml is only logged, and the
     * method returns with no properties set.
     */
    private void writeRepomdChecksumProps() throws IOException {
        //Retrieve file from the root of the virtual yum cache repo
        String virtualRepoKey = yumRepoRootPath.getRepoKey();
        StoringRepo virtualCache = repoService.storingRepositoryByKey(virtualRepoKey);
        if (virtualCache == null) {
            throw new IOException("No such repo " + virtualRepoKey + " to write yum virtual index to.");
        }
        // repomd.xml is read back from the sink's repodata directory, where writeRepoMetadataXml
        // has just written it.
        RepoPath repomdPath = new RepoPathImpl(sink.getRepodataDir(), REPOMD_XML);
        MutableVfsFile repomd = virtualCache.getMutableFile(repomdPath);
        if (repomd == null) {
            if (log.isErrorEnabled()) {
                log.error("Expected to find a file at {}, but no file exists. Can't write cache properties",
                        repomdPath.toPath());
            }
        } else {
            Properties props = new PropertiesImpl();
            // The properties are built only from the collector's aggregated repomd checksums and
            // are applied in one setProperties call.
            props.putAll(indexesCollector.repomdChecksums);
            if (log.isDebugEnabled()) {
                log.debug("Setting aggregated repomd checksums as props on path {}", repomdPath.toPath());
            }
            if (log.isTraceEnabled()) {
                log.trace("checksums: {}", indexesCollector.repomdChecksums);
            }
            repomd.setProperties(props);
        }
    }

    /**
     * Copies the whole merged stream into a new file in the temp directory and returns that file's
     * path; the merged stream is closed once the copy ends or fails.
     */
    private Path writeMergedIndexToFileSystem(YumMerger yumIndexMerger,
            String mergedIndexName, String mergedFileSuffix) throws IOException {
        log.debug("Writing index {}{} to filesystem temp location {}", mergedIndexName,
                mergedFileSuffix, tempDir.getPath());
        try (InputStream mergedIndexIn = yumIndexMerger.merge()) {
            Path mergedIndex = Files.createTempFile(tempDirPath, mergedIndexName, mergedFileSuffix);
            try (FileOutputStream mergedIndexOut = new FileOutputStream(mergedIndex.toFile())) {
                IOUtils.copyLarge(mergedIndexIn, mergedIndexOut);
            }
            return mergedIndex;
        }
    }

    private RpmRepoMetadataWriterContext writeIndices(Path mergedPrimary, Path mergedFilelists, Path mergedOther,
            Path mergedModules) throws IOException {
        // Records are added in the order primary, filelists, other, then modules, if present.
        context.addWrittenDataLog(writeMetadataFile(mergedPrimary, PRIMARY, XML));
        context.addWrittenDataLog(writeMetadataFile(mergedFilelists, FILELISTS, XML));
        context.addWrittenDataLog(writeMetadataFile(mergedOther, OTHER, XML));
        if (mergedModules != null) {
            context.addWrittenDataLog(writeMetadataFile(mergedModules, MODULES, YAML));
        }
        return context;
    }

    /**
     * The index creator writes into the temp directory; the file it produced is uploaded to the
     * sink at the relative path given by the returned record, and the creator is closed only after
     * that upload.
     */
    private RpmWrittenMetadata writeMetadataFile(Path mergedIndex, String mergedIndexName, String suffix) throws IOException {
        try (YumIndexFileCreator indexCreator = new YumIndexFileCreator(tempDirPath)) {
            RpmWrittenMetadata writtenMetadata = indexCreator.write(mergedIndex.toFile(), mergedIndexName, suffix, 0L, 0L);
            try (InputStream indexInput = new FileInputStream(indexCreator.getPath().toFile())) {
                sink.write(writtenMetadata.getPath(), indexInput);
            }
            return writtenMetadata;
        }
    }
}
