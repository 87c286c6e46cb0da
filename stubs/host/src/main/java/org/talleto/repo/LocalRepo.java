// Stand-in for the server core: a repository whose items are stored under the home's data folder
// (data/repositories/<key>/<path>), the properties of an item beside it in data/repositories/<key>.properties/.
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
import org.talleto.resource.FileResourceStreamHandle;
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

    public boolean isCache() {
        return descriptor.isCache();
    }

    private File root() {
        return new File(ArtifactoryHome.get().getDataDir(), "repositories/" + getKey());
    }

    private File propertiesFile(String path) {
        // one file in a folder per item, so that a folder and the items under it can all have properties
        return new File(ArtifactoryHome.get().getDataDir(), "repositories/" + getKey() + ".properties/" + path
                + "/.properties");
    }

    /**
     * The stored file of the path (which may not exist).
     */
    public File getFile(String path) {
        return new File(root(), path);
    }

    @Override
    public RepoResource getInfo(org.talleto.request.DownloadRequestContext context) {
        return getInfo(context.getResourcePath());
    }

    public RepoResource getInfo(String path) {
        RepoPath repoPath = RepoPathFactory.create(getKey(), path);
        File file = getFile(path);
        if (!file.isFile()) {
            return new UnfoundRepoResource(repoPath, "Not found in " + getKey());
        }
        return new org.talleto.resource.FileResource(org.talleto.model.xstream.fs.FileInfoImpl.of(repoPath, file));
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
        File file = getFile(repoPath.getPath());
        if (!file.isFile()) {
            return null;
        }
        return new org.talleto.repo.interceptor.storage.StorageInterceptorAdapter.StoredItem(
                org.talleto.model.xstream.fs.FileInfoImpl.of(RepoPathFactory.create(getKey(), repoPath.getPath()), file),
                null);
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

    public ResourceStreamHandle getResourceStreamHandle(String path) throws IOException {
        return new FileResourceStreamHandle(getFile(path));
    }

    @Override
    public org.talleto.storage.fs.MutableVfsFile getMutableFile(RepoPath repoPath) {
        String path = repoPath.getPath();
        File file = getFile(path);
        if (!file.isFile()) {
            return null;
        }
        return new org.talleto.storage.fs.MutableVfsFile() {
            @Override
            public RepoPath getRepoPath() {
                return repoPath;
            }

            @Override
            public InputStream getStream() {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    throw new org.talleto.storage.StorageException("Could not read '" + repoPath + "'", e);
                }
            }

            @Override
            public long length() {
                return file.length();
            }

            @Override
            public void setUpdated(long updated) {
                file.setLastModified(updated);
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
     * Stores the stream under the path (replacing what was there) and the properties beside it.
     */
    public RepoResource store(String path, InputStream in, Map<String, String> properties) throws IOException {
        File file = getFile(path);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
        Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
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
     * Deletes the item or folder of the path, with its properties.
     */
    public boolean delete(String path) {
        File file = getFile(path);
        boolean existed = file.exists();
        FileUtils.deleteQuietly(file);
        FileUtils.deleteQuietly(propertiesFile(path));
        return existed;
    }

    /**
     * Whether a file is stored at the path.
     */
    public boolean itemExists(String path) {
        return getFile(path).isFile();
    }
}
