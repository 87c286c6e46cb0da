/*
 * Keeps a repository's PACKAGES index in step with a batch of index events, running in the work
 * context's system mode. The existing PACKAGES file is loaded once, or an empty index is used when
 * the file is absent. Each Add event extracts a package's metadata, stores it as path attributes,
 * and merges it into the index. It also moves the package out of ".temp" and archives older
 * versions. A Remove event drops an entry whose version matches. An Index event rebuilds the index
 * from every matching file under a folder. The resulting index is written back once, after all
 * events. Failures in a single event are logged so that the rest of the batch still runs.
 */
package org.jalrenor.repomd.cran;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.cran.exception.CranParsingException;
import org.jalrenor.repomd.cran.model.CranMetadata;
import org.jalrenor.repomd.cran.model.CranMetadataKey;
import org.jalrenor.repomd.cran.model.CranPackageDependencyMetadata;
import org.jalrenor.repomd.cran.model.CranPackagesMetadata;
import org.jalrenor.repomd.cran.utils.CranArchiver;
import org.jalrenor.repomd.cran.utils.CranConstants;
import org.jalrenor.repomd.cran.utils.CranPackagesParser;
import org.jalrenor.repomd.cran.utils.CranPackagesType;
import org.jalrenor.repomd.cran.utils.CranVersionComparator;
import org.jalrenor.repomd.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cran metadata indexer implementation with two scenarios: per package index or per whole index
 */
public class CranMetadataIndexer implements RepoMetadataIndexer<CranWorkContext, IndexEvent> {

    private static final Logger log = LoggerFactory.getLogger(CranMetadataIndexer.class);

    @Override
    public void index(Repo<CranWorkContext> repo, @Nullable IndexEvent... indexEvents){
        // System mode is set before any repository access and cleared in finally, so it does not
        // stay set after an exception.
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<CranWorkContext> repo, @Nullable IndexEvent[] indexEvents) {
        // Null events mean nothing is read or written. An empty array still reads the PACKAGES
        // file and rewrites it.
        if (indexEvents == null) {
            log.debug("Skipping CRAN metadata indexing, events list is null");
            return;
        }
        CranMetadataExtractor cranMetadataExtractor = new CranMetadataExtractor();
        // The PACKAGES file is read once for the whole batch. A read failure throws here, before
        // any event is handled.
        CranPackagesMetadata packagesMetadata = readFromPackagesFile(repo);
        for (IndexEvent indexEvent : indexEvents) {
            if (indexEvent instanceof CranIndexEvent.Add) {
                addIndex(repo, cranMetadataExtractor, indexEvent.getArtifact(), packagesMetadata);
            } else if (indexEvent instanceof CranIndexEvent.Remove) {
                removeIndex(repo, (CranIndexEvent.Remove) indexEvent, packagesMetadata);
            } else if (indexEvent instanceof CranIndexEvent.Index)  {
                // The rebuilt index replaces the one built so far. Index changes made by earlier
                // events in the batch are dropped, but their attributes and moves remain.
                packagesMetadata = reIndex(repo, cranMetadataExtractor, (CranIndexEvent.Index) indexEvent);
            } else {
                // Events of any other type are ignored apart from this warning.
                log.warn("No index action determined");
            }
        }
        // The file is written even if every event failed, so it reflects whatever the in-memory
        // index holds.
        writeToPackagesFile(repo, packagesMetadata);
    }

    private CranPackagesMetadata reIndex(Repo<CranWorkContext> repo, CranMetadataExtractor cranMetadataExtractor, CranIndexEvent.Index indexEvent) {
        String packagesFileDirectory = indexEvent.getPath();
        // The file extension is derived from the folder path and turned into the "*"+extension
        // pattern used to find package files.
        String pkgType = CranPackagesType.getExtensionByPath(packagesFileDirectory);
        Iterable<Artifact> artifacts = repo.findArtifacts(packagesFileDirectory, "*" + pkgType);
        CranPackagesMetadata packagesMetadata = new CranPackagesMetadata();
        // Each found file goes through the full add path, including attribute writing, moving and
        // archiving.
        artifacts.forEach(pkg -> addIndex(repo, cranMetadataExtractor, pkg, packagesMetadata));
        return packagesMetadata;
    }

    private CranPackagesMetadata readFromPackagesFile(Repo<CranWorkContext> repo) {
        String pkgsPath = CranConstants.getPackagesPath(repo);
        if (repo.exists(pkgsPath)) {
            try (InputStream indexStream = repo.read(pkgsPath)) {
                return CranPackagesParser.parse(indexStream);
            } catch (Exception e){
                log.error("Metadata indexing failing on CRAN repository {} : {}", repo.getId(), e.getMessage());
                log.debug("Metadata indexing failing on CRAN repository {}", repo.getId(), e);
                // An unreadable or unparsable PACKAGES file aborts the whole batch rather than
                // being overwritten with a partial index.
                throw new CranParsingException("Metadata indexing failing on CRAN repository " + repo.getId(), e);
            }
        }
        // A fresh index may have a null entries map; updatePackagesIndex initialises it on first
        // use.
        return new CranPackagesMetadata();
    }

    private void addIndex(Repo<CranWorkContext> repo, CranMetadataExtractor cranMetadataExtractor, Artifact artifact,
                          CranPackagesMetadata packagesMetadata) {
        String pkgPath = artifact.getPath();
        try {
            log.debug("Extracting CRAN metadata for repo '{}' on path '{}'", repo.getId(), pkgPath);
            CranMetadata pkg = cranMetadataExtractor.extract(repo, artifact);
            log.debug("Indexing CRAN metadata for repo '{}' on path '{}'", repo.getId(), pkgPath);
            // Both an empty result from a failed extraction and a null from an archive without
            // DESCRIPTION are skipped here. The steps then run in order: attributes, index merge,
            // move, archiving.
            if (pkg != null && pkg.name != null) {
                writeAttributes(repo, pkgPath, pkg);
                log.debug("Updating PACKAGES for repository {}", repo.getId());
                updatePackagesIndex(pkg, pkgPath, packagesMetadata);
                movePackageIfNeeded(repo, pkgPath, pkg);
                new CranArchiver(repo).archiveNotLatests(pkg.name);
            }
        } catch (Exception e) {
            log.error("Error occurred while indexing: {}", e.getMessage());
            log.debug("Error occurred while indexing: {}", e);
        }
    }

    private void removeIndex(Repo<CranWorkContext> repo, CranIndexEvent.Remove cranIndexEvent, CranPackagesMetadata allPackages) {
        String pkgPath = cranIndexEvent.getArtifact().getPath();
        try {
            String name = cranIndexEvent.getName();
            String version = cranIndexEvent.getVersion();
            // The exception thrown for a missing name or version is caught just below, so the
            // entry stays in the index and only a log line results.
            if (StringUtils.isBlank(name) || StringUtils.isBlank(version)) {
                throw new IllegalStateException("CRAN package in " + pkgPath + " is missing the required properties to allow removing it from the index");
            }
            log.debug("Removing CRAN metadata for repo '{}' on path '{}'", repo.getId(), pkgPath);
            // The key uses the path carried by the event, not the artifact's path.
            removeIndexEntry(name, version, cranIndexEvent.getPath(), allPackages);
        } catch (Exception e) {
            log.error("Error occurred while indexing: {}", e.getMessage());
            log.debug("Error occurred while indexing: {}", e);
        }
    }

    private void updatePackagesIndex(CranMetadata pkg, String pkgPath, CranPackagesMetadata packagesMetadata) {
        log.debug("Updating PACKAGES file with {}:{}", pkg.name, pkg.version);
        String pkgName = pkg.name;
        // A package missing its name or version never reaches the index, even though its
        // attributes were already written.
        if (!StringUtils.isBlank(pkgName) && !StringUtils.isBlank(pkg.version)) {
            if (packagesMetadata.entries == null) {
                packagesMetadata.initEntries();
            }
            putOrReplacePackageIfNeeded(pkg, packagesMetadata);
        } else {
            log.error("Cannot add package {} to PACKAGES - package name or version is empty!", pkgPath);
        }
    }

    private void putOrReplacePackageIfNeeded(CranMetadata newPkg, CranPackagesMetadata packagesMetadata){
        // Entries are keyed by name together with path, so the same package name under two paths
        // gives two entries.
        CranMetadataKey pkgKey = new CranMetadataKey(newPkg.name, newPkg.path);
        CranMetadata oldPackageEntry = packagesMetadata.entries.get(pkgKey);
        if (oldPackageEntry == null) {
            log.debug("Creating PACKAGES file entry for package {} version {}", newPkg.name, newPkg.version);
            packagesMetadata.entries.put(pkgKey, newPkg);
        } else {
            // An existing entry is replaced only when CranVersionComparator.isAfter ranks the new
            // version later. An equal or older upload leaves the index unchanged.
            if (CranVersionComparator.isAfter(newPkg.version, oldPackageEntry.version)) {
                log.debug("Replacing PACKAGES file entry for package {} version {} with version {}", pkgKey.getName(), oldPackageEntry.version, newPkg.version);
                packagesMetadata.entries.put(pkgKey, newPkg);
            }
        }
    }

    private void movePackageIfNeeded(Repo<CranWorkContext> repo, String pkgPath, CranMetadata metadata){
        // Only packages uploaded under ".temp" are relocated; all others stay where they are.
        if (pkgPath.startsWith(".temp")) {
            // Name and version are joined into the target file name, so a path separator in either
            // would change the target folder. Such packages are left in place.
            if (!isSinglePathSegment(metadata.name) || !isSinglePathSegment(metadata.version)) {
                log.error("Can't move CRAN pacakge {}:{} - name or version contains a path separator", metadata.name, metadata.version);
                return;
            }
            String targetPath = retrieveTempFileTargetLocation(pkgPath, metadata);
            // If the target cannot be written, the package stays under ".temp" and only an error
            // is logged.
            if (!repo.canWrite(targetPath)) {
                log.error("Can't move CRAN pacakge {}:{} to {}", metadata.name, metadata.version, targetPath);
            } else {
                repo.move(pkgPath, targetPath);
            }
        }
    }

    private static boolean isSinglePathSegment(String value) {
        return value != null && value.indexOf('/') < 0 && value.indexOf('\\') < 0;
    }

    private String retrieveTempFileTargetLocation(String pkgPath, CranMetadata metadata) {
        // Example: ".temp/src/contrib/upload.tar.gz" becomes "src/contrib/upload.tar.gz", then
        // "src/contrib/", then "src/contrib/foo_1.0" plus the extension for that folder. Without
        // any "/", the folder part is empty.
        String targetPath = pkgPath.replaceFirst(".temp/", "");
        targetPath = targetPath.substring(0, targetPath.lastIndexOf('/') + 1);
        String extension = CranPackagesType.getExtensionByPath(targetPath);
        targetPath += metadata.name + '_' + metadata.version + extension;
        return targetPath;
    }

    private void removeIndexEntry(String name, String version, String path, CranPackagesMetadata packagesMetadata) {
        // Without an entries map or a name and version there is nothing to remove, so the call
        // does nothing.
        if (packagesMetadata.entries != null && StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version)) {
            Map<CranMetadataKey, CranMetadata> cranPackagesMetadata = packagesMetadata.entries;
            CranMetadataKey metadataKey = new CranMetadataKey(name, path);
            CranMetadata packageMetadata = cranPackagesMetadata.get(metadataKey);
            // The entry is removed only when the stored version matches exactly. Removing an older
            // file does not drop a newer indexed version.
            if (packageMetadata != null && packageMetadata.version.equals(version)) {
                cranPackagesMetadata.remove(metadataKey);
            }
        }
    }

    private void writeAttributes(Repo<CranWorkContext> repo, String pkgPath, CranMetadata pkg) {
        log.debug("Writing metadata attributes on CRAN package {}:{} path: {}", pkg.name, pkg.version, pkgPath);
        Map<String, String> cranProperties = new HashMap<>();
        CollectionUtils.addNotNullAndBlankPropertyToMap(cranProperties, "cran.name", pkg.name);
        CollectionUtils.addNotNullAndBlankPropertyToMap(cranProperties, "cran.version", pkg.version);
        CollectionUtils.addNotNullAndBlankPropertyToMap(cranProperties, "cran.title", pkg.title);
        CollectionUtils.addNotNullAndBlankPropertyToMap(cranProperties, "cran.author", pkg.author);
        CollectionUtils.addNotNullAndBlankPropertyToMap(cranProperties, "cran.maintainer", pkg.maintainer);
        CollectionUtils.addNotNullAndBlankPropertyToMap(cranProperties, "cran.description", pkg.description);
        CollectionUtils.addNotNullAndBlankPropertyToMap(cranProperties, "cran.license", pkg.license);
        CollectionUtils.addNotNullAndBlankPropertyToMap(cranProperties, "cran.path", pkg.path);
        // Scalar fields are set in one call. Each dependency list below is set separately as an
        // array, and only when it is non-empty.
        repo.setAttributes(pkgPath, cranProperties);

        List<CranPackageDependencyMetadata> dependencies = pkg.dependencies;
        if (CollectionUtils.isNotNullOrEmpty(dependencies)) {
            repo.setAttributes(pkgPath, "cran.dependencies", dependencies.toArray());
        }

        List<CranPackageDependencyMetadata> imports = pkg.imports;
        if (CollectionUtils.isNotNullOrEmpty(imports)) {
            repo.setAttributes(pkgPath, "cran.imports", imports.toArray());
        }

        List<CranPackageDependencyMetadata> suggests = pkg.suggests;
        if (CollectionUtils.isNotNullOrEmpty(suggests)) {
            repo.setAttributes(pkgPath, "cran.suggests", suggests.toArray());
        }
    }

    private void writeToPackagesFile(Repo<CranWorkContext> repo, CranPackagesMetadata allPackages)  {
        // Try-with-resources closes the serialised index stream after the write.
        try (InputStream inputStream = allPackages.stream()) {
            String packagesPath = CranConstants.getPackagesPath(repo);
            log.debug("Writing CRAN PACKAGES file to {}", packagesPath);
            repo.write(packagesPath, inputStream);
        } catch (IOException e) {
            log.error("Metadata indexing failing on cran repository {} : {} ", repo.getId(), e.getMessage());
            log.debug("Metadata indexing failing on cran repository " + repo.getId(), e);
        }
    }
}
