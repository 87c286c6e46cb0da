/*
 * Reads a CRAN package archive from the repository and turns its DESCRIPTION file into a
 * CranMetadata record. The archive is opened through SmarchiveInputStream and its entries are
 * scanned in order. A DESCRIPTION at root depth is parsed and returned at once. Otherwise the
 * first deeper DESCRIPTION is kept while the scan continues, in case a root-level one appears
 * later. If no DESCRIPTION is found the result is null. Any failure while opening or reading is
 * logged, and an empty CranMetadata is returned instead.
 */
package org.jalrenor.repomd.cran;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cran.exception.CranParsingException;
import org.jalrenor.repomd.cran.model.CranMetadata;
import org.jalrenor.repomd.cran.model.CranPackagesMetadata;
import org.jalrenor.repomd.cran.utils.CranPackagesParser;
import org.jalrenor.repomd.util.smarchive.SmarchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cran metadata extractor implementation
 */
public class CranMetadataExtractor implements PackageMetadataExtractor<CranWorkContext, CranMetadata, Artifact> {

    private static final Logger log = LoggerFactory.getLogger(CranMetadataExtractor.class);

    @Override
    public CranMetadata extract(Repo<CranWorkContext> repo, Artifact artifact) {
        String packagePath = artifact.getPath();
        log.debug("Reading contents of CRAN package '{}' with size '{}' and SHA-1 '{}'",
                packagePath, artifact.getLength(), artifact.getSha1());
        // Try-with-resources closes the archive stream on every path. If opening it fails, the raw
        // stream is already closed inside getArchiveInputStream.
        try (ArchiveInputStream archiveInputStream = getArchiveInputStream(repo, packagePath)) {
            return extractPackageMetadata(packagePath, archiveInputStream);
        } catch (Exception ex) {
            log.error("Error while extracting metadata from package: {}", ex.getMessage());
            log.debug("Error while extracting metadata from package: " + ex.getMessage(), ex);
        }
        // Reached only after an exception, so callers tell failure apart by a missing name, not by
        // null.
        return new CranMetadata();
    }

    private CranMetadata extractPackageMetadata(String packagePath, ArchiveInputStream archiveInputStream) throws IOException {
        CranMetadata cranMetadata = null;
        String metadataPath = null;
        ArchiveEntry entry;
        while ((entry = archiveInputStream.getNextEntry()) != null) {
            // Entries whose data cannot be read are skipped with a warning instead of aborting the
            // scan.
            if (!archiveInputStream.canReadEntryData(entry)) {
                log.warn("Encountered unreadable archive entry '{}' inside archive {}", entry.getName(), packagePath);
                continue;
            }
            // File is used only to split the entry name into its last segment and its parent
            // segments.
            File entryFile = new File(entry.getName());
            if (!entry.isDirectory() && "DESCRIPTION".equals(entryFile.getName())) {
                if (isOnRootDepth(entryFile)) {
                    log.debug("Found package DESCRIPTION file under {}", entryFile.getPath());
                    // Parsing reads from the archive stream, which at this point yields the data
                    // of the current entry.
                    return readFromDescription(archiveInputStream);
                }
                // Only the first nested DESCRIPTION is parsed. Later nested ones are passed over
                // because getNextEntry skips their unread data.
                if (cranMetadata == null) {
                    metadataPath = entryFile.getPath();
                    cranMetadata = readFromDescription(archiveInputStream);
                }
            }
        }
        if (cranMetadata == null) {
            log.error("Could not extract metadata from package {}", packagePath);
        } else {
            log.debug("Found package DESCRIPTION file under {}", metadataPath);
        }
        return cranMetadata;
    }

    // True for files at the archive root or directly inside a top-level directory
    private boolean isOnRootDepth(File file) {
        // Example: "DESCRIPTION" has no parent, so it is true. "pkg/DESCRIPTION" has parent "pkg",
        // which has no parent, so it is true. "pkg/inst/DESCRIPTION" has parent "pkg/inst", whose
        // parent is "pkg", so it is false.
        return file.getParent() == null || new File(file.getParent()).getParent() == null;
    }

    private CranMetadata readFromDescription(InputStream inputStream) {
        CranPackagesMetadata packagesMetadata = CranPackagesParser.parse(inputStream);
        if (packagesMetadata != null && packagesMetadata.entries != null) {
            // The map is copied into a list so that its first value can be taken by index.
            return new ArrayList<>(packagesMetadata.entries.values()).get(0);
        }
        // The result is null when the parser returns nothing or the parsed data has no entries
        // map.
        return null;
    }

    private static ArchiveInputStream getArchiveInputStream(Repo<CranWorkContext> repo, String packagePath) {
        InputStream in = repo.read(packagePath);
        try {
            // Until this call succeeds, no try-with-resources owns the raw stream, so it is closed
            // here before the failure is rethrown. extract then catches the CranParsingException.
            return SmarchiveInputStream.realize(in);
        } catch (Exception e) {
            IOUtils.closeQuietly(in);
            throw new CranParsingException("Can not open CRAN PACKAGES archive stream", e);
        }
    }
}
