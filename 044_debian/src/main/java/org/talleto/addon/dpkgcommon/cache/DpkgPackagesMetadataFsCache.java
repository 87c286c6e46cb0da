package org.talleto.addon.dpkgcommon.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.FileUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.validation.MetadataValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file system cache of the metadata read from the control files of dpkg packages, so that a package is read once:
 * one entry a package, under &lt;base&gt;/&lt;repoKey&gt;/&lt;path&gt;, valid while the package's SHA-1 is the one
 * it was read from.
 */
public abstract class DpkgPackagesMetadataFsCache implements DpkgPackagesMetadataCache {
    private static final Logger log = LoggerFactory.getLogger(DpkgPackagesMetadataFsCache.class);

    private final File base;

    protected DpkgPackagesMetadataFsCache(String cacheBasePath) {
        this.base = new File(cacheBasePath);
    }

    /**
     * The metadata of the package's control file content, as the package type reads it.
     */
    protected abstract DpkgMetadata extract(Artifact packageArtifact, String controlFileContent,
            Repo<? extends DpkgWorkContext> repo) throws MetadataValidationException;

    @Override
    public DpkgMetadata get(Artifact artifact) {
        File entry = entry(artifact);
        if (!entry.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(entry))) {
            return (DpkgMetadata) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.debug("Dropping unreadable cache entry {}: {}", entry, e.getMessage());
            FileUtils.deleteQuietly(entry);
            return null;
        }
    }

    @Override
    public void put(Artifact artifact, DpkgMetadata metadata) {
        File entry = entry(artifact);
        FileUtils.deleteQuietly(entry.getParentFile());
        entry.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(entry))) {
            out.writeObject(metadata);
        } catch (IOException e) {
            log.warn("Could not cache the metadata of {}: {}", artifact.getPath(), e.getMessage());
            FileUtils.deleteQuietly(entry);
        }
    }

    /**
     * Drops the entries of the key (repoKey/path, of a package or a folder).
     */
    @Override
    public void remove(String key) {
        FileUtils.deleteQuietly(new File(base, key));
    }

    private File entry(Artifact artifact) {
        return new File(base, artifact.getRepoId() + "/" + artifact.getPath() + "/" + artifact.getSha1());
    }
}
