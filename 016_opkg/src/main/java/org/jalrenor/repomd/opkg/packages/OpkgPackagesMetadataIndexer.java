/*
 * Writes one opkg feed directory's index files: Packages, Packages.gz, detached signatures of both
 * when signing credentials exist, and Packages.stamps. Every file is first written under a staging
 * subdirectory named by the work context's temp prefix. All of them are then moved into the index
 * path with one move call, and the staging area is deleted afterwards whether or not writing
 * succeeded. File content is built in local temp files from the work context's temp directory,
 * streamed into the repo, and then deleted.
 */
package org.jalrenor.repomd.opkg.packages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithMetadata;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;
import org.jalrenor.repomd.dpkg.util.stream.in.MetadataStreamGz;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.jalrenor.repomd.opkg.util.OpkgUtils;
import org.jalrenor.repomd.util.GpgSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpkgPackagesMetadataIndexer {
    private static final Logger log = LoggerFactory.getLogger(OpkgPackagesMetadataIndexer.class);

    private final Repo<OpkgRepoWorkContext> repo;
    /**
     * Name of the staging subdirectory created under each index path while its files are written.
     */
    private final String tempPathPrefix;

    public OpkgPackagesMetadataIndexer(Repo<OpkgRepoWorkContext> repo) {
        this.repo = repo;
        tempPathPrefix = repo.getWorkContext().getTempPathPrefix();
    }

    public void indexPackages(Collection<ArtifactWithMetadata> ipks, String indexPath) {
        // For example, indexPath feeds/arm with prefix .stage gives feeds/arm/.stage. An empty
        // indexPath (the root) gives a path starting with a slash.
        String tempLocation = indexPath + "/" + tempPathPrefix;
        try {
            // Packages is built from deduplicated, sorted metadata, while the stamps below are
            // computed from the raw ipks collection.
            List<DpkgMetadata> mds = OpkgUtils.uniqueSortedMetadataListFromArtifacts(ipks);

            log.info("Writing index in feed: {}", StringUtils.isEmpty(indexPath) ? "[root]" : indexPath);
            writePackages(mds, indexPath);
            writeStamps(ipks, indexPath);
            // Reached only after every file is staged, so a failure while writing leaves the index
            // files already in indexPath as they were.
            repo.move(tempLocation + "/*", indexPath);
        } catch (Exception e) {
            log.error("Failed writing Opkg indices: " + e.getMessage(), e);
            // Checked or not, every failure is rethrown unchecked after logging, so a caller's
            // loop over several paths stops at the first one that fails.
            throw new RuntimeException(e);
        } finally {
            // Runs on both success and failure, so a later run never finds files left in staging.
            if (repo.exists(tempLocation)) {
                repo.delete(tempLocation);
            }
        }
    }

    private void writePackages(Collection<DpkgMetadata> metadata, String indexPath) throws Exception {
        log.trace("Preparing to write Opkg repository metadata");

        Path tempDir = repo.getWorkContext().getTempDirectory();
        // The uncompressed index is built on local disk first because it is read three times: for
        // Packages, for its signature, and as the source of the gzip.
        Path tempPackagesFile = Files.createTempFile(tempDir, "opkg", "metadata");
        try {
            DpkgUtils.writeMetadataIndexToTemp(tempPackagesFile, metadata);
            try (FileInputStream input = new FileInputStream(tempPackagesFile.toFile())) {
                writePackagesFile(indexPath, "Packages", input);
                // The signature is computed by reopening the temp file, not from the stream
                // already handed to repo.write.
                writePackagesFileSig(tempPackagesFile.toFile(), indexPath, "Packages.sig");
            }
            Path tempGzFile = Files.createTempFile(tempDir, "opkg", "metadata.gz");
            try {
                try (FileInputStream tempIndexInputStream = new FileInputStream(tempPackagesFile.toFile())) {
                    // MetadataStreamGz wraps the raw index so the copy writes its compressed form.
                    // REPLACE_EXISTING is required because createTempFile already created the
                    // target, and Files.copy would otherwise throw FileAlreadyExistsException.
                    InputStream in = new MetadataStreamGz(tempIndexInputStream);
                    Files.copy(in, tempGzFile, StandardCopyOption.REPLACE_EXISTING);
                }
                try (FileInputStream gzInput = new FileInputStream(tempGzFile.toFile())) {
                    writePackagesFile(indexPath, "Packages.gz", gzInput);
                    writePackagesFileSig(tempGzFile.toFile(), indexPath, "Packages.gz.sig");
                }
            } finally {
                // The gz temp file is removed even when gzip or its upload fails, before the outer
                // finally removes the raw index.
                deleteTempFile(tempGzFile);
            }
        } finally {
            if (tempPackagesFile != null) {
                deleteTempFile(tempPackagesFile);
            }
        }
        log.trace("Finished writing Opkg Packages metadata");
    }

    private void writePackagesFile(String containingPath, String packagesFileName, InputStream input) {
        // Targets the staging subdirectory, never the live index path; indexPackages moves these
        // files later.
        String packagesPath = containingPath + "/" + tempPathPrefix + "/" + packagesFileName;
        log.debug("Writing {} to path {}", packagesFileName, packagesPath);
        repo.write(packagesPath, input);
    }

    private void writePackagesFileSig(File tempPackagesFile, String containingPath, String sigFileName) throws Exception {
        String sigPath = containingPath + "/" + tempPathPrefix + "/" + sigFileName;
        String privateKey = repo.getWorkContext().getSigningPrivateKey();
        String password = repo.getWorkContext().getSigningPassword();
        // Signing is optional: with either credential unset, no .sig file is written and the feed
        // carries only unsigned indexes.
        if (privateKey == null || password == null) {
            log.debug("Skipping the signing process: missing private signing key or password");
            return;
        }
        // GpgSigner returns the signature as a string, which is stored unchanged at the .sig path.
        String signingContent = GpgSigner.signFile(privateKey, password, new FileInputStream(tempPackagesFile));
        repo.write(sigPath, new StringInputStream(signingContent));
    }

    private void writeStamps(Collection<ArtifactWithMetadata> ipks, String containingPath) throws IOException {
        // Computed from the artifacts themselves rather than the deduplicated metadata list used
        // for Packages.
        String stampsFileContent = OpkgUtils.getStampsFileContent(ipks);
        Path tempDir = repo.getWorkContext().getTempDirectory();
        Path tempStampsFile = Files.createTempFile(tempDir, "opkg", "stamps");

        try (FileWriter writer = new FileWriter(tempStampsFile.toFile())) {
            writer.write(stampsFileContent);
            writer.flush();
        }

        try (FileInputStream tempStampsInputStream = new FileInputStream(tempStampsFile.toFile())) {
            String stampsPath = containingPath + "/" + tempPathPrefix + "/" + "Packages.stamps";
            log.debug("Writing {} to path {}", "Packages.stamps", stampsPath);
            repo.write(stampsPath, tempStampsInputStream);
        } finally {
            deleteTempFile(tempStampsFile);
        }
        log.trace("Finished writing Opkg Packages.stamps");
    }

    /**
     * A failed delete only logs a warning, so cleanup never hides the write result or an exception
     * already in flight.
     */
    private void deleteTempFile(Path tempPackagesFile) {
        try {
            File tempFile = tempPackagesFile.toFile();
            boolean deleted = tempFile.delete();
            if (!deleted) {
                log.warn("Opkg package indexer failed to delete temporary file: '{}' ", tempPackagesFile.toString());
            }
        } catch (Exception e) {
            log.warn("Opkg package indexer failed to delete temporary file: '{}' ", tempPackagesFile.toString());
        }
    }
}
