// Stand-in for the server core: a repository whose items' content is kept in the binary store by checksum; the path
// tree (data/repositories/<key>.properties/<path>/: .binary the checksums, size and times, .properties the properties,
// .folder an empty folder made) says what is stored, and data/repositories/<key>/<path> holds a copy of each file as
// the binary store's cache (filled from the chain when missing; deletable).
package org.talleto.repo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.fs.StoredRepoResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;

public class LocalRepo implements RealRepo<LocalRepoDescriptor>, StoringRepo, org.talleto.storage.fs.VfsItemFactory {
    private final LocalRepoDescriptor descriptor;

    public LocalRepo(LocalRepoDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String getKey() {
        return descriptor.getKey();
    }

    @Override
    public LocalRepoDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * No repository layouts here: no module is known (not valid).
     */
    public org.talleto.api.module.ModuleInfo getItemModuleInfo(String path) {
        return new org.talleto.api.module.ModuleInfo(null, null, null);
    }

    public boolean isCache() {
        return descriptor.isCache();
    }

    /**
     * The folder of the data folder that holds this repository (its cache copies; the path tree beside it).
     */
    protected String storageFolder() {
        return "repositories/" + getKey();
    }

    private File root() {
        return new File(ArtifactoryHome.get().getDataDir(), storageFolder());
    }

    private File recordDir(String path) {
        // one folder per item, so that a folder and the items under it can all have properties
        return new File(ArtifactoryHome.get().getDataDir(), storageFolder() + ".properties/" + path);
    }

    /**
     * The file that keeps the properties of the stored file or folder of the path (it may not exist).
     */
    public File getPropertiesFile(String path) {
        return propertiesFile(path);
    }

    private File propertiesFile(String path) {
        return new File(recordDir(path), ".properties");
    }

    private File binaryFile(String path) {
        return new File(recordDir(path), BINARY);
    }

    private static final String BINARY = ".binary";
    private static final String FOLDER = ".folder";

    private static org.talleto.storage.binstore.service.BinaryService binaryService() {
        return org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.storage.binstore.service.BinaryService.class);
    }

    private String owner(String path) {
        return storageFolder() + ":" + path;
    }

    /**
     * What is stored at the path (checksums, size, times); null when no file is.
     */
    public org.talleto.storage.binstore.service.StoredBinary getStoredBinary(String path) {
        return org.talleto.storage.binstore.service.StoredBinary.read(binaryFile(path));
    }

    /**
     * A local copy of the path's content (a file), or the folder of the path with copies of the files under it, as
     * the binary store's cache: what is missing is filled from the binary store. The file may not exist.
     */
    public File getFile(String path) {
        File file = new File(root(), path);
        if (binaryFile(path).isFile()) {
            if (!file.isFile()) {
                org.talleto.storage.binstore.service.StoredBinary stored = getStoredBinary(path);
                if (stored != null) {
                    fillCache(file, stored, binaryFile(path));
                }
            }
        } else if (recordDir(path).isDirectory()) {
            fillCacheUnder(path, recordDir(path));
        }
        return file;
    }

    private void fillCacheUnder(String path, File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                String childPath = path.isEmpty() ? child.getName() : path + "/" + child.getName();
                File cached = new File(root(), childPath);
                File record = new File(child, BINARY);
                if (record.isFile()) {
                    org.talleto.storage.binstore.service.StoredBinary stored =
                            cached.isFile() ? null : org.talleto.storage.binstore.service.StoredBinary.read(record);
                    if (stored != null) {
                        fillCache(cached, stored, record);
                    }
                } else {
                    if (new File(child, FOLDER).isFile()) {
                        cached.mkdirs();
                    }
                    fillCacheUnder(childPath, child);
                }
            }
        }
    }

    /**
     * A temp file beside the file, of a name that the listings skip.
     */
    private static File tempFileFor(File file) {
        return new File(file.getParentFile(), "." + file.getName() + "." + java.util.UUID.randomUUID() + ".tmp");
    }

    private void fillCache(File file, org.talleto.storage.binstore.service.StoredBinary stored, File record) {
        for (int attempt = 0; ; attempt++) {
            file.getParentFile().mkdirs();
            File tmp = tempFileFor(file);
            try (InputStream in = binaryService().getBinary(stored.getSha1())) {
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                file.setLastModified(stored.getLastModified());
                return;
            } catch (IOException | org.jalrenor.storage.binstore.exceptions.BinaryStorageException e) {
                FileUtils.deleteQuietly(tmp);
                if (!record.isFile()) {
                    // deleted meanwhile (with its folder): nothing to fill
                    return;
                }
                if (attempt > 0 || e instanceof org.jalrenor.storage.binstore.exceptions.BinaryStorageException) {
                    throw new org.talleto.storage.StorageException("Could not read '" + getKey() + ":" + file
                            + "' from the binary store: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public RepoResource getInfo(org.talleto.request.DownloadRequestContext context) {
        return getInfo(context.getResourcePath());
    }

    public RepoResource getInfo(String path) {
        RepoPath repoPath = RepoPathFactory.create(getKey(), path);
        org.talleto.storage.binstore.service.StoredBinary stored = getStoredBinary(path);
        if (stored == null) {
            return new UnfoundRepoResource(repoPath, "Not found in " + getKey());
        }
        return new org.talleto.resource.FileResource(org.talleto.model.xstream.fs.FileInfoImpl.of(repoPath, stored));
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(org.talleto.request.DownloadRequestContext context,
            RepoResource resource) throws IOException {
        return getResourceStreamHandle(resource.getResponseRepoPath().getPath());
    }

    /**
     * The stored file of the path, to be read; null when there is none.
     */
    public org.talleto.sapi.fs.VfsFile getImmutableFile(RepoPath repoPath) {
        org.talleto.storage.binstore.service.StoredBinary stored = getStoredBinary(repoPath.getPath());
        if (stored == null) {
            return null;
        }
        return new org.talleto.repo.interceptor.storage.StorageInterceptorAdapter.StoredItem(
                org.talleto.model.xstream.fs.FileInfoImpl.of(RepoPathFactory.create(getKey(), repoPath.getPath()),
                        stored), null);
    }

    public RepoPath getRepoPath(String path) {
        return RepoPathFactory.create(getKey(), path);
    }

    /**
     * The content of the stored file, to be closed by the caller.
     */
    public ResourceStreamHandle getFileContent(RepoPath repoPath) {
        try {
            return getResourceStreamHandle(repoPath.getPath());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The content of the stored file, read from the binary store by its checksum.
     */
    public ResourceStreamHandle getResourceStreamHandle(String path) throws IOException {
        org.talleto.storage.binstore.service.StoredBinary stored = getStoredBinary(path);
        if (stored == null) {
            throw new java.io.FileNotFoundException("'" + getKey() + ":" + path + "' not found");
        }
        InputStream in = binaryService().getBinary(stored.getSha1());
        return new ResourceStreamHandle() {
            @Override
            public InputStream getInputStream() {
                return in;
            }

            @Override
            public long getSize() {
                return stored.getSize();
            }

            @Override
            public void close() {
                org.apache.commons.io.IOUtils.closeQuietly(in);
            }
        };
    }

    /**
     * The file to write as a copy of another server's (HA synchronisation); this core's storage makes no such copies.
     */
    public org.talleto.storage.fs.MutableVfsFile createOrGetFile(RepoPath repoPath) {
        throw new UnsupportedOperationException("This server does not copy items from another server: " + repoPath);
    }

    /**
     * The folder to write as a copy of another server's; this core's storage makes no such copies.
     */
    public org.talleto.storage.fs.MutableVfsFolder createOrGetFolder(RepoPath repoPath) {
        throw new UnsupportedOperationException("This server does not copy items from another server: " + repoPath);
    }

    @Override
    public org.talleto.storage.fs.MutableVfsFile getMutableFile(RepoPath repoPath) {
        String path = repoPath.getPath();
        org.talleto.storage.binstore.service.StoredBinary stored = getStoredBinary(path);
        if (stored == null) {
            return null;
        }
        return new org.talleto.storage.fs.MutableVfsFile() {
            @Override
            public RepoPath getRepoPath() {
                return repoPath;
            }

            @Override
            public InputStream getStream() {
                return binaryService().getBinary(stored.getSha1());
            }

            @Override
            public long length() {
                return stored.getSize();
            }

            @Override
            public void setUpdated(long updated) {
                LocalRepo.this.setUpdated(path, updated);
            }

            @Override
            public void setProperties(org.talleto.md.Properties properties) {
                Map<String, String> stored = new LinkedHashMap<>();
                properties.asMap().forEach((name, values) -> stored.put(name, String.join(",", values)));
                try {
                    LocalRepo.this.setProperties(path, stored);
                } catch (IOException e) {
                    throw new org.talleto.storage.StorageException("Could not store the properties of " + repoPath, e);
                }
            }
        };
    }

    /**
     * Stores the stream's content in the binary store and the path's record of it (replacing what was there, whose
     * binary is released), keeps a copy as the cache, and the properties beside it.
     */
    public RepoResource store(String path, InputStream in, Map<String, String> properties) throws IOException {
        File file = new File(root(), path);
        file.getParentFile().mkdirs();
        File tmp = tempFileFor(file);
        org.jalrenor.storage.binstore.ifc.model.BinaryElement element;
        try (OutputStream copy = new FileOutputStream(tmp)) {
            element = binaryService().addBinary(new org.apache.commons.io.input.TeeInputStream(in, copy));
        } catch (IOException | RuntimeException e) {
            FileUtils.deleteQuietly(tmp);
            throw e;
        }
        long now = System.currentTimeMillis();
        org.talleto.storage.binstore.service.StoredBinary old = getStoredBinary(path);
        record(path, new org.talleto.storage.binstore.service.StoredBinary(element.getSha1(), element.getSha2(),
                element.getMd5(), element.getLength(), old != null ? old.getCreated() : now, now), old);
        try {
            file.getParentFile().mkdirs();
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            file.setLastModified(now);
        } catch (IOException e) {
            // the cache copy only: filled from the binary store when asked for
            FileUtils.deleteQuietly(tmp);
            FileUtils.deleteQuietly(file);
        }
        if (properties != null && !properties.isEmpty()) {
            Map<String, String> all = getProperties(path);
            all.putAll(properties);
            Properties stored = new Properties();
            stored.putAll(all);
            File propsFile = propertiesFile(path);
            propsFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(propsFile)) {
                stored.store(out, null);
            }
        }
        return getInfo(path);
    }

    public Map<String, String> getProperties(String path) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        File propsFile = propertiesFile(path);
        if (propsFile.isFile()) {
            Properties stored = new Properties();
            try (InputStream in = new FileInputStream(propsFile)) {
                stored.load(in);
            }
            stored.stringPropertyNames().forEach(name -> result.put(name, stored.getProperty(name)));
        }
        return result;
    }

    /**
     * Replaces the properties of the stored file or folder of the path.
     */
    public void setProperties(String path, Map<String, String> properties) throws IOException {
        Properties stored = new Properties();
        stored.putAll(properties);
        File propsFile = propertiesFile(path);
        propsFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(propsFile)) {
            stored.store(out, null);
        }
    }

    /**
     * Stores in the binary store the files found under data/repositories/<key> that the path tree does not know (as
     * an older layout left them, when those files were the store), keeping their times.
     */
    public void adoptFiles() {
        File root = root();
        if (!root.isDirectory()) {
            return;
        }
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = file.getFileName().toString();
                String path = root.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                if ((name.startsWith(".") && name.endsWith(".tmp")) || getStoredBinary(path) != null) {
                    continue;
                }
                long modified = file.toFile().lastModified();
                org.jalrenor.storage.binstore.ifc.model.BinaryElement element =
                        binaryService().addBinary(Files.newInputStream(file));
                record(path, new org.talleto.storage.binstore.service.StoredBinary(element.getSha1(),
                        element.getSha2(), element.getMd5(), element.getLength(), modified, modified), null);
            }
        } catch (IOException e) {
            throw new org.talleto.storage.StorageException("Could not store the files of " + root, e);
        }
    }

    /**
     * Records at the path the binary that the binary store holds (as a copy or move does: no content passes); the
     * cache copy is filled when asked for.
     */
    public RepoResource link(String path, org.talleto.storage.binstore.service.StoredBinary binary) {
        long now = System.currentTimeMillis();
        org.talleto.storage.binstore.service.StoredBinary old = getStoredBinary(path);
        File file = new File(root(), path);
        FileUtils.deleteQuietly(file);
        record(path, new org.talleto.storage.binstore.service.StoredBinary(binary.getSha1(), binary.getSha2(),
                binary.getMd5(), binary.getSize(), old != null ? old.getCreated() : now, now), old);
        return getInfo(path);
    }

    private void record(String path, org.talleto.storage.binstore.service.StoredBinary stored,
            org.talleto.storage.binstore.service.StoredBinary old) {
        binaryService().addReference(stored.getSha1(), owner(path));
        stored.write(binaryFile(path));
        if (old != null && !old.getSha1().equals(stored.getSha1())) {
            binaryService().removeReference(old.getSha1(), owner(path));
        }
    }

    /**
     * Sets the time the stored file was last changed.
     */
    public void setUpdated(String path, long updated) {
        org.talleto.storage.binstore.service.StoredBinary stored = getStoredBinary(path);
        if (stored != null) {
            stored.setLastModified(updated);
            stored.write(binaryFile(path));
            new File(root(), path).setLastModified(updated);
        }
    }

    /**
     * Makes the folder (kept in the path tree even while nothing is stored under it).
     */
    public void mkdirs(String path) {
        File dir = recordDir(path);
        dir.mkdirs();
        try {
            new File(dir, FOLDER).createNewFile();
        } catch (IOException e) {
            throw new org.talleto.storage.StorageException("Could not make the folder '" + getKey() + ":" + path + "'", e);
        }
        new File(root(), path).mkdirs();
    }

    /**
     * Deletes the file or the files under the folder of the path (their records and cache copies; the binaries that
     * no other path holds leave the binary store), keeping the properties.
     */
    public void deleteContent(String path) {
        File dir = recordDir(path);
        java.util.List<File> records = new java.util.ArrayList<>();
        collectRecords(dir, records);
        FileUtils.deleteQuietly(new File(root(), path));
        String base = dir.getAbsolutePath();
        for (File record : records) {
            if (BINARY.equals(record.getName())) {
                String parent = record.getParentFile().getAbsolutePath();
                String itemPath = path + parent.substring(base.length()).replace(File.separatorChar, '/');
                org.talleto.storage.binstore.service.StoredBinary stored =
                        org.talleto.storage.binstore.service.StoredBinary.read(record);
                FileUtils.deleteQuietly(record);
                if (stored != null) {
                    binaryService().removeReference(stored.getSha1(), owner(itemPath.startsWith("/")
                            ? itemPath.substring(1) : itemPath));
                }
            } else {
                FileUtils.deleteQuietly(record);
            }
        }
    }

    private static void collectRecords(File dir, java.util.List<File> records) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                collectRecords(child, records);
            } else if (BINARY.equals(child.getName()) || FOLDER.equals(child.getName())) {
                records.add(child);
            }
        }
    }

    /**
     * Deletes the item or folder of the path, with its properties and those of the items under it.
     */
    public boolean delete(String path) {
        boolean existed = getStoredBinary(path) != null || new File(root(), path).exists();
        deleteContent(path);
        FileUtils.deleteQuietly(recordDir(path));
        return existed;
    }

    /**
     * Whether a file is stored at the path.
     */
    public boolean itemExists(String path) {
        return getStoredBinary(path) != null;
    }

    /**
     * The repository's checksum policy: the actual checksum of the stored file.
     */
    public org.talleto.io.checksum.policy.ChecksumPolicy getChecksumPolicy() {
        return (type, checksums, repoPath) -> checksums.stream().filter(info -> info.getType() == type)
                .map(org.talleto.checksum.ChecksumInfo::getActual).filter(java.util.Objects::nonNull).findFirst()
                .orElse(null);
    }
}
