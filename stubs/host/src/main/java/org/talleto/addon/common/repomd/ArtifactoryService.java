// Stand-in for the server core: a repository (local, cache, remote through its cache, or virtual through its own
// storage) as a package format library works with it: stored files, their properties as attributes, and the current
// user's permissions.
package org.talleto.addon.common.repomd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.WorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.fs.ItemInfoImpl;
import org.talleto.md.Properties;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.storage.StorageException;

import com.google.common.collect.Multimap;

public class ArtifactoryService<C extends WorkContext> implements Repo<C> {

    private final C workContext;
    private final String repoKey;

    public ArtifactoryService(C workContext, String repoKey) {
        this.workContext = workContext;
        this.repoKey = repoKey;
    }

    @Override
    public String getId() {
        return repoKey;
    }

    @Override
    public C getWorkContext() {
        return workContext;
    }

    @Override
    public Artifact artifact(String path) {
        File file = file(path);
        return file != null && file.isFile() ? toArtifact(path) : null;
    }

    @Override
    public Artifact artifact(String path, Multimap<String, ?> properties) {
        return artifact(path);
    }

    /**
     * The stored files and folders directly in the folder, as artifacts.
     */
    @Override
    public Iterable<DirectoryItem> children(String path) {
        File folder = file(path);
        if (folder == null || !folder.isDirectory()) {
            return null;
        }
        List<DirectoryItem> children = new ArrayList<>();
        for (String name : names(folder)) {
            String childPath = join(path, name);
            children.add(new Item(toArtifact(childPath)));
        }
        return children;
    }

    /**
     * The files in the folder and its sub-folders whose name matches the pattern (* for any characters); npm looks
     * for "name-1.0.0.tgz" under the package folder "name" while the tarball is in "name/-".
     */
    @Override
    public Iterable<Artifact> findArtifacts(String path, String name) {
        File folder = file(path);
        List<Artifact> found = new ArrayList<>();
        if (folder != null && folder.isDirectory()) {
            findByName(folder, path, name, found);
        }
        return found;
    }

    private void findByName(File folder, String path, String name, List<Artifact> found) {
        for (String child : names(folder)) {
            File file = new File(folder, child);
            if (file.isDirectory()) {
                findByName(file, join(path, child), name, found);
            } else if (FilenameUtils.wildcardMatch(child, name)) {
                found.add(toArtifact(join(path, child)));
            }
        }
    }

    /**
     * The files having every property (a value may hold * for any characters).
     */
    @Override
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        return findFiles(props -> properties.entrySet().stream().allMatch(e -> matches(props, e.getKey(), e.getValue())));
    }

    /**
     * "name=value;name2=value2"
     */
    @Override
    public Iterable<Artifact> findArtifacts(String props) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String pair : StringUtils.split(props, ';')) {
            properties.put(StringUtils.substringBefore(pair, "=").trim(), StringUtils.substringAfter(pair, "=").trim());
        }
        return findArtifacts(properties);
    }

    @Override
    public Iterable<Artifact> findArtifactsByAnyProperty(Map<String, String> properties) {
        return findFiles(props -> properties.entrySet().stream().anyMatch(e -> matches(props, e.getKey(), e.getValue())));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends InputStream> T read(String path) {
        File file = file(path);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return (T) new FileInputStream(file);
        } catch (IOException e) {
            throw new StorageException("Could not read " + repoKey + "/" + path, e);
        }
    }

    @Override
    public void write(String path, InputStream content) {
        try {
            storage().store(path, content, null);
        } catch (IOException e) {
            throw new StorageException("Could not write " + repoKey + "/" + path, e);
        }
    }

    @Override
    public boolean delete(String path) {
        LocalRepo storage = storage();
        return storage != null && storage.delete(path);
    }

    @Override
    public Response download(DownloadContext downloadContext) {
        InputStream content = read(downloadContext.getPath());
        if (content == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        Response.ResponseBuilder builder = Response.ok(content, MediaType.APPLICATION_OCTET_STREAM_TYPE);
        downloadContext.getHeaders().forEach(builder::header);
        return builder.build();
    }

    @Override
    public Response upload(UploadContext uploadContext) {
        if (!canWrite(uploadContext.getPath())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        write(uploadContext.getPath(), uploadContext.getContent());
        uploadContext.getAttributes().asMap().forEach((name, values) ->
                setAttributes(uploadContext.getPath(), name, values.toArray()));
        return Response.status(Response.Status.CREATED).build();
    }

    @Override
    public boolean copy(String from, String to) {
        return transfer(from, to, false);
    }

    @Override
    public boolean move(String from, String to) {
        return transfer(from, to, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAttribute(String path, String name) {
        return (T) properties(path).getFirst(name);
    }

    @Override
    public Map<String, ?> getAttributesByKeys(String path, Set<String> keys) {
        Properties properties = properties(path);
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) {
            if (properties.containsKey(key)) {
                result.put(key, properties.getFirst(key));
            }
        }
        return result;
    }

    @Override
    public Set<?> getAttributes(String path, String name) {
        return new LinkedHashSet<>(properties(path).get(name));
    }

    @Override
    public void setAttribute(String path, String name, Object value) {
        setAttributes(path, name, value);
    }

    @Override
    public void setAttributes(String path, String name, Object... values) {
        Properties properties = properties(path);
        properties.removeAll(name);
        Arrays.stream(values).forEach(value -> properties.put(name, String.valueOf(value)));
        save(path, properties);
    }

    @Override
    public void addAttribute(String path, String name, Object... values) {
        Properties properties = properties(path);
        Arrays.stream(values).forEach(value -> properties.put(name, String.valueOf(value)));
        save(path, properties);
    }

    @Override
    public void removeAttribute(String path, String name, Object... values) {
        Properties properties = properties(path);
        if (values == null || values.length == 0) {
            properties.removeAll(name);
        } else {
            Arrays.stream(values).forEach(value -> properties.get(name).remove(String.valueOf(value)));
            if (properties.get(name).isEmpty()) {
                properties.removeAll(name);
            }
        }
        save(path, properties);
    }

    @Override
    public void setAttributes(String path, Map<String, String> attributesMap) {
        Properties properties = properties(path);
        attributesMap.forEach((name, value) -> {
            properties.removeAll(name);
            properties.put(name, value);
        });
        save(path, properties);
    }

    @Override
    public boolean exists(String path) {
        File file = file(path);
        return file != null && file.exists();
    }

    @Override
    public boolean canRead(String path) {
        return authorization().canRead(repoPath(path));
    }

    @Override
    public boolean canWrite(String path) {
        return authorization().canDeploy(repoPath(path));
    }

    private Iterable<Artifact> findFiles(Predicate<Properties> filter) {
        List<Artifact> found = new ArrayList<>();
        LocalRepo storage = storage();
        if (storage != null) {
            walk(storage.getFile(""), "", filter, found);
        }
        return found;
    }

    private void walk(File folder, String path, Predicate<Properties> filter, List<Artifact> found) {
        for (String name : names(folder)) {
            String childPath = join(path, name);
            File child = new File(folder, name);
            if (child.isDirectory()) {
                walk(child, childPath, filter, found);
            } else if (filter.test(properties(childPath))) {
                found.add(toArtifact(childPath));
            }
        }
    }

    /**
     * Whether a value of the property matches the pattern (* for any characters, as npm's search "*text*").
     */
    private static boolean matches(Properties properties, String name, String value) {
        return properties.containsKey(name)
                && properties.get(name).stream().anyMatch(found -> FilenameUtils.wildcardMatch(found, value));
    }

    private boolean transfer(String from, String to, boolean move) {
        File source = file(from);
        File target = file(to);
        if (source == null || target == null || !source.isFile()) {
            return false;
        }
        try {
            target.getParentFile().mkdirs();
            Properties properties = properties(from);
            if (move) {
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                storage().delete(from);
            } else {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            save(to, properties);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Properties properties(String path) {
        return ContextHelper.get().beanForType(PropertiesService.class).getProperties(repoPath(path));
    }

    private void save(String path, Properties properties) {
        ContextHelper.get().beanForType(PropertiesService.class).setProperties(repoPath(path), properties, false);
    }

    private AuthorizationService authorization() {
        return ContextHelper.get().beanForType(AuthorizationService.class);
    }

    private Artifact toArtifact(String path) {
        LocalRepo storage = storage();
        return new ArtifactoryArtifact(ItemInfoImpl.of(storage, repoPath(path)));
    }

    private RepoPath repoPath(String path) {
        return RepoPathFactory.create(repoKey, path);
    }

    /**
     * Where the repository's items are stored: a local repository or cache, a remote's cache, a virtual's storage.
     */
    private LocalRepo storage() {
        InternalRepositoryService service = ContextHelper.get().beanForType(InternalRepositoryService.class);
        org.talleto.repo.Repo repo = service.repositoryByKey(repoKey);
        if (repo instanceof RemoteRepo) {
            return ((RemoteRepo) repo).getLocalCacheRepo();
        }
        if (repo instanceof VirtualRepo) {
            return ((VirtualRepo) repo).getStorage();
        }
        return (LocalRepo) repo;
    }

    private File file(String path) {
        LocalRepo storage = storage();
        return storage == null ? null : storage.getFile(path == null ? "" : path);
    }

    private static List<String> names(File folder) {
        String[] names = folder.list();
        List<String> result = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (!name.startsWith(".")) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    private static String join(String folder, String name) {
        return StringUtils.isEmpty(folder) ? name : StringUtils.removeEnd(folder, "/") + "/" + name;
    }

    private static class Item implements DirectoryItem {
        private final Artifact artifact;

        Item(Artifact artifact) {
            this.artifact = artifact;
        }

        @Override
        public String toString() {
            return artifact.getPath();
        }
    }
}
