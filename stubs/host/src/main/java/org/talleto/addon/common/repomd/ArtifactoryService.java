// Stand-in for the server core: a repository as a package-format library sees it (org.jalrenor.repomd.Repo), over
// the core's storage, properties, item queries and downloads. Files written here go through the core's deploy
// (the storage interceptors are told); attributes are the items' properties.
package org.talleto.addon.common.repomd;

import com.google.common.collect.Multimap;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.WorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.model.xstream.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.response.JerseyArtifactoryResponse;

import javax.ws.rs.core.Response;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ArtifactoryService<C extends WorkContext> implements Repo<C> {

    protected final C context;
    protected final String repoKey;
    protected final InternalRepositoryService repositoryService;
    /**
     * The same service, under the name the format services use.
     */
    protected final InternalRepositoryService repoService;
    protected final PropertiesService propertiesService;
    protected final AqlService aqlService;
    protected final AuthorizationService authorizationService;

    /**
     * The stored file of an item query row (its SHA-1 read from storage).
     */
    protected final Function<AqlItem, FileInfo> toFileInfo;

    public ArtifactoryService(C context, String repoKey) {
        this.context = context;
        this.repoKey = repoKey;
        this.repositoryService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.repoService = repositoryService;
        this.propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
        this.aqlService = ContextHelper.get().beanForType(AqlService.class);
        this.authorizationService = ContextHelper.get().beanForType(AuthorizationService.class);
        this.toFileInfo = aqlItem -> {
            FileInfo info = repositoryService.getFileInfo(AqlUtils.fromAql(aqlItem));
            return info != null ? info : new FileInfoImpl(AqlUtils.fromAql(aqlItem));
        };
    }

    @Override
    public String getId() {
        return repoKey;
    }

    @Override
    public C getWorkContext() {
        return context;
    }

    protected RepoPath repoPath(String path) {
        return RepoPathFactory.create(repoKey, path);
    }

    @Override
    public Artifact artifact(String path) {
        FileInfo info = repositoryService.getFileInfo(repoPath(path));
        return info == null ? null : new ArtifactoryArtifact(info);
    }

    @Override
    @Deprecated
    public Artifact artifact(String path, Multimap<String, ?> properties) {
        Artifact artifact = artifact(path);
        if (artifact == null || properties == null) {
            return artifact;
        }
        Properties stored = propertiesService.getProperties(repoPath(path));
        for (Map.Entry<String, ?> entry : properties.entries()) {
            if (!stored.get(entry.getKey()).contains(String.valueOf(entry.getValue()))) {
                return null;
            }
        }
        return artifact;
    }

    @Override
    public Iterable<DirectoryItem> children(String path) {
        org.talleto.repo.LocalRepo storage = storage();
        java.io.File folder = storage == null ? null : storage.getFile(path);
        if (folder == null || !folder.isDirectory()) {
            return null;
        }
        List<DirectoryItem> children = new ArrayList<>();
        java.io.File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (java.io.File file : files) {
                if (file.isFile() && !file.getName().startsWith(".")) {
                    children.add((DirectoryItem) artifact(join(path, file.getName())));
                }
            }
        }
        return children;
    }

    /**
     * The files under the folder (at any depth) whose names match the pattern ("*" any characters, "?" one).
     */
    @Override
    public Iterable<Artifact> findArtifacts(String path, String name) {
        Pattern pattern = Pattern.compile(Arrays.stream(name.split("\\*", -1))
                .map(part -> Arrays.stream(part.split("\\?", -1)).map(Pattern::quote).collect(Collectors.joining(".")))
                .collect(Collectors.joining(".*")));
        List<Artifact> result = new ArrayList<>();
        collect(path, pattern, result);
        return result;
    }

    private void collect(String folderPath, Pattern pattern, List<Artifact> result) {
        org.talleto.repo.LocalRepo storage = storage();
        java.io.File folder = storage == null ? null : storage.getFile(folderPath);
        java.io.File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (java.io.File file : files) {
            if (file.getName().startsWith(".") && file.getName().endsWith(".tmp")) {
                continue;
            }
            String path = join(folderPath, file.getName());
            if (file.isDirectory()) {
                collect(path, pattern, result);
            } else if (pattern.matcher(file.getName()).matches()) {
                result.add(artifact(path));
            }
        }
    }

    /**
     * The query criteria of findArtifacts: the files of this repository in the folder (at any depth under it; any
     * folder when the path is null) whose names match the pattern (any name when null).
     */
    protected AqlBase.AndClause<AqlApiItem> getFindArtifactsAndClauseFilters(String path, String name,
            RepoPath repoPath) {
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and(AqlApiItem.repo().equal(repoKey));
        if (path != null) {
            and.append(AqlBase.or(AqlApiItem.path().equal(repoPath.getPath()),
                    AqlApiItem.path().matches(repoPath.getPath() + "/*")));
        }
        if (name != null) {
            and.append(AqlApiItem.name().matches(name));
        }
        return and;
    }

    @Override
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        return findFilesInfoByProperty(properties).stream().map(ArtifactoryArtifact::new).collect(Collectors.toList());
    }

    /**
     * From "key=value;key2=value2".
     */
    @Override
    @Deprecated
    public Iterable<Artifact> findArtifacts(String props) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String pair : StringUtils.split(props, ';')) {
            int eq = pair.indexOf('=');
            properties.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return findArtifacts(properties);
    }

    @Override
    public Iterable<Artifact> findArtifactsByAnyProperty(Map<String, String> properties) {
        AqlBase.OrClause<AqlApiItem> or = AqlBase.or();
        properties.forEach((key, value) -> or.append(
                AqlApiItem.property().property(key, org.talleto.aql.model.AqlComparatorEnum.equals, value)));
        AqlApiItem query = AqlApiItem.create().filter(AqlBase.and(AqlApiItem.repo().equal(repoKey), or));
        return aqlService.executeQueryEager(query).getResults().stream()
                .map(toFileInfo).map(ArtifactoryArtifact::new).collect(Collectors.toList());
    }

    /**
     * The files of this repository that have any of the properties (a value with "*" or "?" is a pattern).
     */
    protected List<FileInfoImpl> findFilesInfoByAnyProperty(Map<String, String> properties) {
        AqlBase.OrClause<AqlApiItem> or = AqlBase.or();
        properties.forEach((key, value) -> or.append(AqlApiItem.property().property(key,
                StringUtils.containsAny(value, "*?") ? org.talleto.aql.model.AqlComparatorEnum.matches
                        : org.talleto.aql.model.AqlComparatorEnum.equals, value)));
        AqlApiItem query = AqlApiItem.create().filter(AqlBase.and(AqlApiItem.repo().equal(repoKey), or));
        return aqlService.executeQueryEager(query).getResults().stream()
                .map(aqlItem -> FileInfoImpl.of(AqlUtils.fromAql(aqlItem),
                        storageOf(aqlItem.getRepo()).getFile(AqlUtils.fromAql(aqlItem).getPath())))
                .collect(Collectors.toList());
    }

    /**
     * Whether the repository is blacked out (serves and takes nothing).
     */
    protected boolean isRepoBlackedOut() {
        org.talleto.repo.Repo repo = repositoryService.repositoryByKey(repoKey);
        return repo instanceof org.talleto.repo.RealRepo && ((org.talleto.repo.RealRepo<?>) repo).isBlackedOut();
    }

    /**
     * The files of this repository that have all the properties (key and value; a value with "*" or "?" is a
     * pattern).
     */
    protected AqlBase.AndClause<AqlApiItem> filterByProperties(Map<String, String> properties) {
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and(AqlApiItem.repo().equal(repoKey));
        properties.forEach((key, value) -> and.append(AqlApiItem.property().property(key,
                StringUtils.containsAny(value, "*?") ? org.talleto.aql.model.AqlComparatorEnum.matches
                        : org.talleto.aql.model.AqlComparatorEnum.equals, value)));
        return and;
    }

    protected List<FileInfoImpl> findFilesInfoByProperty(Map<String, String> properties) {
        AqlApiItem query = AqlApiItem.create().filter(filterByProperties(properties));
        return aqlService.executeQueryEager(query).getResults().stream()
                .map(aqlItem -> FileInfoImpl.of(AqlUtils.fromAql(aqlItem),
                        storageOf(aqlItem.getRepo()).getFile(AqlUtils.fromAql(aqlItem).getPath())))
                .collect(Collectors.toList());
    }

    @Override
    public InputStream read(String path) {
        return repositoryService.exists(repoPath(path))
                ? repositoryService.getResourceStreamHandle(repoPath(path)).getInputStream() : null;
    }

    @Override
    public void write(String path, InputStream content) {
        try {
            repositoryService.deploy(repoPath(path), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * False when the current user may not delete the path, or nothing is there.
     */
    @Override
    public boolean delete(String path) {
        if (!authorizationService.canDelete(repoPath(path))) {
            return false;
        }
        return !repositoryService.undeploy(repoPath(path)).isError();
    }

    @Override
    public Response download(DownloadContext downloadContext) {
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(repoPath(downloadContext.getPath()));
        downloadContext.getHeaders().forEach(request::setHeader);
        JerseyArtifactoryResponse response = new JerseyArtifactoryResponse();
        try {
            ContextHelper.get().beanForType(DownloadService.class).process(request, response);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return response.build();
    }

    @Override
    public Response upload(UploadContext uploadContext) {
        if (!canWrite(uploadContext.getPath())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        InputStream content = uploadContext.getContent();
        if ("true".equalsIgnoreCase(requestHeader(uploadContext, "X-Checksum-Deploy"))) {
            // a checksum deploy stores the content of a file the repository holds with that SHA-1, else 404
            String sha1 = requestHeader(uploadContext, "X-Checksum-Sha1");
            Artifact same = sha1 == null ? null : findFirstArtifact("", "*", artifact -> sha1.equalsIgnoreCase(artifact.getSha1()));
            if (same == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Checksum deploy failed: no file with SHA-1 " + sha1)
                        .build();
            }
            content = read(same.getPath());
        }
        write(uploadContext.getPath(), content);
        if (!uploadContext.getAttributes().isEmpty()) {
            Properties properties = propertiesService.getProperties(repoPath(uploadContext.getPath()));
            uploadContext.getAttributes().asMap().forEach((key, values) -> {
                properties.removeAll(key);
                properties.putAll(key, values);
            });
            propertiesService.setProperties(repoPath(uploadContext.getPath()), properties, false);
        }
        return Response.status(Response.Status.CREATED).build();
    }

    private static String requestHeader(UploadContext uploadContext, String name) {
        return uploadContext.getRequestHeaders().entrySet().stream().filter(header -> name.equalsIgnoreCase(header.getKey()))
                .map(java.util.Map.Entry::getValue).findFirst().orElse(null);
    }

    @Override
    public boolean copy(String from, String to) {
        InputStream in = read(from);
        if (in == null) {
            return false;
        }
        write(to, in);
        propertiesService.setProperties(repoPath(to), propertiesService.getProperties(repoPath(from)), false);
        return true;
    }

    @Override
    public boolean move(String from, String to) {
        return copy(from, to) && delete(from);
    }

    @Override
    public Object getAttribute(String path, String name) {
        return propertiesService.getProperties(repoPath(path)).getFirst(name);
    }

    @Override
    public Map<String, ?> getAttributesByKeys(String path, Set<String> keys) {
        Properties properties = propertiesService.getProperties(repoPath(path));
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
        return new LinkedHashSet<>(propertiesService.getProperties(repoPath(path)).get(name));
    }

    @Override
    public void setAttribute(String path, String name, Object value) {
        // an array value is the attribute's values
        setAttributes(path, name, value instanceof Object[] ? (Object[]) value : new Object[]{value});
    }

    @Override
    public void setAttributes(String path, String name, Object... values) {
        Properties properties = propertiesService.getProperties(repoPath(path));
        properties.removeAll(name);
        for (Object value : values) {
            properties.put(name, String.valueOf(value));
        }
        propertiesService.setProperties(repoPath(path), properties, false);
    }

    @Override
    public void addAttribute(String path, String name, Object... values) {
        Properties properties = propertiesService.getProperties(repoPath(path));
        for (Object value : values) {
            properties.put(name, String.valueOf(value));
        }
        propertiesService.setProperties(repoPath(path), properties, false);
    }

    /**
     * Removes the values of the attribute, or the whole attribute when no value is given.
     */
    @Override
    public void removeAttribute(String path, String name, Object... values) {
        Properties properties = propertiesService.getProperties(repoPath(path));
        Set<String> remaining = new LinkedHashSet<>(properties.get(name));
        properties.removeAll(name);
        if (values != null && values.length > 0) {
            for (Object value : values) {
                remaining.remove(String.valueOf(value));
            }
            properties.putAll(name, remaining);
        }
        propertiesService.setProperties(repoPath(path), properties, false);
    }

    @Override
    public void setAttributes(String path, Map<String, String> attributesMap) {
        Properties properties = propertiesService.getProperties(repoPath(path));
        attributesMap.forEach((key, value) -> {
            properties.removeAll(key);
            properties.put(key, value);
        });
        propertiesService.setProperties(repoPath(path), properties, false);
    }

    @Override
    public boolean exists(String path) {
        return repositoryService.exists(repoPath(path));
    }

    @Override
    public boolean canRead(String path) {
        return authorizationService.canRead(repoPath(path));
    }

    @Override
    public boolean canWrite(String path) {
        return authorizationService.canDeploy(repoPath(path));
    }

    private org.talleto.repo.LocalRepo storage() {
        return storageOf(repoKey);
    }

    private org.talleto.repo.LocalRepo storageOf(String key) {
        org.talleto.repo.Repo repo = repositoryService.repositoryByKey(key);
        if (repo instanceof org.talleto.repo.RemoteRepo) {
            return ((org.talleto.repo.RemoteRepo) repo).getLocalCacheRepo();
        }
        if (repo instanceof org.talleto.repo.virtual.VirtualRepo) {
            return ((org.talleto.repo.virtual.VirtualRepo) repo).getStorage();
        }
        return (org.talleto.repo.LocalRepo) repo;
    }

    private static String join(String folder, String name) {
        return StringUtils.isEmpty(folder) ? name : StringUtils.stripEnd(folder, "/") + "/" + name;
    }
}
