// Stand-in for the server core: the repositories, read from the settings. A repository is given by
// repo.<key>.type = local | remote | virtual, with repo.<key>.packageType (e.g. npm, vcs); a remote by repo.<key>.url
// (and repo.<key>.retrievalCachePeriodSecs, repo.<key>.vcs.git.provider, repo.<key>.vcs.git.downloadUrl); a virtual by
// repo.<key>.repositories (comma-separated) and repo.<key>.defaultDeploymentRepo, and may rewrite external
// dependencies (repo.<key>.externalDependencies.enabled, .remoteRepo, .patterns: comma-separated, default **). Every remote has a cache
// "<key>-cache". A Bower remote asks the registry repo.<key>.bower.registryUrl (default: its URL). A Helm remote takes its
// charts from repo.<key>.helm.chartsBaseUrl (default: its URL). A Composer remote asks the registry
// repo.<key>.composer.registryUrl (default: its URL). A NuGet remote takes repo.<key>.nuget.feedContextPath (default
// api/v2), .nuget.downloadContextPath (default api/v2/package) and .nuget.v3FeedUrl; a NuGet repository may force
// authentication (repo.<key>.forceNugetAuthentication). A PyPI remote takes its simple index and searches from the
// registry repo.<key>.pypi.registryUrl (default: its URL), the index at repo.<key>.pypi.repositorySuffix (default
// simple). A YUM local takes repo.<key>.calculateYumMetadata,
// .yumRootDepth, .yumGroupFileNames, .enableFileListsIndexing. A Debian local takes repo.<key>.debianTrivialLayout and
// .optionalIndexCompressionFormats (comma-separated), a Debian virtual .debianDefaultArchitectures and
// .optionalIndexCompressionFormats; a virtual names a key pair of the signing key store with repo.<key>.keyPair (a Web
// Start repository; no jar is signed here). A file deleted from a local repository is kept in data/trash/<key>/<path>
// unless a NonTrashableItem bean says it skips the trash.
package org.talleto.repo.service;

import java.io.FileNotFoundException;
import org.talleto.repo.RepoPathFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ArtifactoryProperties;
import org.talleto.descriptor.repo.BowerConfiguration;
import org.talleto.descriptor.repo.CocoaPodsConfiguration;
import org.talleto.descriptor.repo.ComposerConfiguration;
import org.talleto.descriptor.repo.NuGetConfiguration;
import org.talleto.descriptor.repo.ExternalDependenciesConfig;
import org.talleto.descriptor.repo.HelmConfiguration;
import org.talleto.descriptor.repo.PypiConfiguration;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VcsConfiguration;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.descriptor.repo.vcs.VcsGitProvider;
import org.talleto.descriptor.repo.vcs.VcsType;
import org.talleto.fs.RepoResource;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.SaveResourceContext;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.springframework.stereotype.Service;

@Service
public class RepositoryServiceImpl implements InternalRepositoryService {

    /**
     * The root of the repository where received release bundles wait until their transaction closes.
     */
    public static final RepoPath IN_TRANSIT_REPO_PATH = RepoPathFactory.create("_intransit", "");
    private static final Pattern REPO_TYPE = Pattern.compile("repo\\.(.+)\\.type");

    private final Map<String, RepoDescriptor> descriptors = new LinkedHashMap<>();
    private final Map<String, LocalRepo> localRepos = new LinkedHashMap<>();
    private final Map<String, HttpRepo> remoteRepos = new LinkedHashMap<>();
    private final Map<String, VirtualRepo> virtualRepos = new java.util.concurrent.ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        ArtifactoryProperties settings = ArtifactoryHome.get().getArtifactoryProperties();
        TreeSet<String> keys = new TreeSet<>();
        for (String name : settings.propertyNames()) {
            Matcher matcher = REPO_TYPE.matcher(name);
            if (matcher.matches()) {
                keys.add(matcher.group(1));
            }
        }
        List<String> virtualKeys = new ArrayList<>();
        for (String key : keys) {
            String type = settings.getProperty("repo." + key + ".type", "");
            RepoType packageType = RepoType.fromType(settings.getProperty("repo." + key + ".packageType", "generic"));
            switch (type) {
                case "local":
                    LocalRepoDescriptor local = init(new LocalRepoDescriptor(), key, packageType);
                    local.setCalculateYumMetadata(Boolean.parseBoolean(
                            settings.getProperty("repo." + key + ".calculateYumMetadata", "false")));
                    local.setYumRootDepth(Integer.parseInt(settings.getProperty("repo." + key + ".yumRootDepth", "0")));
                    local.setYumGroupFileNames(settings.getProperty("repo." + key + ".yumGroupFileNames", ""));
                    local.setEnableFileListsIndexing(Boolean.parseBoolean(
                            settings.getProperty("repo." + key + ".enableFileListsIndexing", "false")));
                    local.setDebianTrivialLayout(Boolean.parseBoolean(
                            settings.getProperty("repo." + key + ".debianTrivialLayout", "false")));
                    local.setOptionalIndexCompressionFormats(new ArrayList<>(Arrays.asList(StringUtils.split(
                            settings.getProperty("repo." + key + ".optionalIndexCompressionFormats", ""), ", "))));
                    localRepos.put(key, new LocalRepo(local));
                    break;
                case "remote":
                    RemoteRepoDescriptor remote = init(new HttpRepoDescriptor(), key, packageType);
                    remote.setUrl(settings.getProperty("repo." + key + ".url", null));
                    remote.setOffline(Boolean.parseBoolean(settings.getProperty("repo." + key + ".offline", "false")));
                    remote.setRetrievalCachePeriodSecs(Long.parseLong(
                            settings.getProperty("repo." + key + ".retrievalCachePeriodSecs", "7200")));
                    remote.getContentSynchronisation().setEnabled(Boolean.parseBoolean(
                            settings.getProperty("repo." + key + ".contentSynchronisation.enabled", "false")));
                    String provider = settings.getProperty("repo." + key + ".vcs.git.provider", null);
                    if (provider != null) {
                        VcsGitConfiguration git = new VcsGitConfiguration();
                        git.setProvider(VcsGitProvider.valueOf(provider));
                        git.setDownloadUrl(settings.getProperty("repo." + key + ".vcs.git.downloadUrl", null));
                        VcsConfiguration vcs = new VcsConfiguration();
                        vcs.setType(VcsType.valueOf(settings.getProperty("repo." + key + ".vcs.type", "GIT")));
                        vcs.setGit(git);
                        remote.setVcs(vcs);
                    }
                    String bowerRegistryUrl = settings.getProperty("repo." + key + ".bower.registryUrl", remote.getUrl());
                    if (packageType == RepoType.Bower) {
                        BowerConfiguration bower = new BowerConfiguration();
                        bower.setBowerRegistryUrl(bowerRegistryUrl);
                        remote.setBower(bower);
                    }
                    if (packageType == RepoType.Helm) {
                        HelmConfiguration helm = new HelmConfiguration();
                        helm.setChartsBaseUrl(settings.getProperty("repo." + key + ".helm.chartsBaseUrl", null));
                        remote.setHelm(helm);
                    }
                    if (packageType == RepoType.Composer) {
                        ComposerConfiguration composer = new ComposerConfiguration();
                        composer.setComposerRegistryUrl(
                                settings.getProperty("repo." + key + ".composer.registryUrl", remote.getUrl()));
                        remote.setComposer(composer);
                    }
                    if (packageType == RepoType.NuGet) {
                        NuGetConfiguration nuget = new NuGetConfiguration();
                        nuget.setFeedContextPath(settings.getProperty("repo." + key + ".nuget.feedContextPath",
                                nuget.getFeedContextPath()));
                        nuget.setDownloadContextPath(settings.getProperty("repo." + key
                                + ".nuget.downloadContextPath", nuget.getDownloadContextPath()));
                        nuget.setV3FeedUrl(settings.getProperty("repo." + key + ".nuget.v3FeedUrl", null));
                        remote.setNuget(nuget);
                    }
                    if (packageType == RepoType.CocoaPods) {
                        CocoaPodsConfiguration cocoaPods = new CocoaPodsConfiguration();
                        cocoaPods.setCocoaPodsSpecsRepoUrl(
                                settings.getProperty("repo." + key + ".cocoaPods.specsRepoUrl", remote.getUrl()));
                        cocoaPods.getSpecRepoProvider().setProvider(VcsGitProvider.valueOf(
                                settings.getProperty("repo." + key + ".cocoaPods.specsRepoProvider", "GITHUB")));
                        remote.setCocoaPods(cocoaPods);
                    }
                    if (packageType == RepoType.Pypi) {
                        PypiConfiguration pypi = new PypiConfiguration();
                        pypi.setPyPIRegistryUrl(settings.getProperty("repo." + key + ".pypi.registryUrl", remote.getUrl()));
                        pypi.setRepositorySuffix(settings.getProperty("repo." + key + ".pypi.repositorySuffix", "simple"));
                        remote.setPypi(pypi);
                    }
                    LocalCacheRepoDescriptor cache = new LocalCacheRepoDescriptor(remote);
                    descriptors.put(cache.getKey(), cache);
                    LocalCacheRepo cacheRepo = new LocalCacheRepo(cache);
                    localRepos.put(cache.getKey(), cacheRepo);
                    remoteRepos.put(key, new HttpRepo(remote, cacheRepo));
                    break;
                case "virtual":
                    init(new VirtualRepoDescriptor(), key, packageType);
                    virtualKeys.add(key);
                    break;
                default:
                    throw new IllegalArgumentException("Repository '" + key + "': unknown type '" + type + "'");
            }
        }
        localRepos.values().forEach(LocalRepo::adoptFiles);
        for (String key : virtualKeys) {
            VirtualRepoDescriptor virtual = (VirtualRepoDescriptor) descriptors.get(key);
            for (String member : StringUtils.split(settings.getProperty("repo." + key + ".repositories", ""), ", ")) {
                virtual.getRepositories().add(descriptors.get(member));
            }
            virtual.setDebianDefaultArchitectures(settings.getProperty("repo." + key + ".debianDefaultArchitectures",
                    null));
            virtual.setKeyPair(settings.getProperty("repo." + key + ".keyPair", null));
            virtual.setDebianOptionalIndexCompressionFormats(new ArrayList<>(Arrays.asList(StringUtils.split(
                    settings.getProperty("repo." + key + ".optionalIndexCompressionFormats", ""), ", "))));
            String deployTo = settings.getProperty("repo." + key + ".defaultDeploymentRepo", null);
            if (deployTo != null) {
                virtual.setDefaultDeploymentRepo(localRepoDescriptorByKey(deployTo));
            }
            if (Boolean.parseBoolean(settings.getProperty("repo." + key + ".externalDependencies.enabled", "false"))) {
                ExternalDependenciesConfig external = new ExternalDependenciesConfig();
                external.setEnabled(true);
                external.setRemoteRepo(remoteRepoDescriptorByKey(
                        settings.getProperty("repo." + key + ".externalDependencies.remoteRepo", "")));
                external.setPatterns(new ArrayList<>(Arrays.asList(StringUtils.split(
                        settings.getProperty("repo." + key + ".externalDependencies.patterns", "**"), ", "))));
                virtual.setExternalDependencies(external);
            }
        }
    }

    private <T extends RepoBaseDescriptor> T init(T descriptor, String key, RepoType packageType) {
        descriptor.setKey(key);
        descriptor.setType(packageType);
        descriptor.setForceNugetAuthentication(Boolean.parseBoolean(
                ArtifactoryHome.get().getArtifactoryProperties().getProperty("repo." + key + ".forceNugetAuthentication",
                        "false")));
        if (descriptor instanceof RealRepoDescriptor) {
            ((RealRepoDescriptor) descriptor).setBlackedOut(Boolean.parseBoolean(
                    ArtifactoryHome.get().getArtifactoryProperties().getProperty("repo." + key + ".blackedOut", "false")));
        }
        descriptors.put(key, descriptor);
        return descriptor;
    }

    @Override
    public LocalRepoDescriptor localOrCachedRepoDescriptorByKey(String key) {
        LocalRepo repo = localOrCachedRepositoryByKey(key);
        return repo == null ? null : repo.getDescriptor();
    }

    @Override
    public LocalRepoDescriptor localRepoDescriptorByKey(String key) {
        LocalRepoDescriptor descriptor = localOrCachedRepoDescriptorByKey(key);
        return descriptor == null || descriptor.isCache() ? null : descriptor;
    }

    @Override
    public RemoteRepoDescriptor remoteRepoDescriptorByKey(String key) {
        HttpRepo repo = remoteRepos.get(key);
        return repo == null ? null : repo.getDescriptor();
    }

    @Override
    public VirtualRepoDescriptor virtualRepoDescriptorByKey(String key) {
        RepoDescriptor descriptor = descriptors.get(key);
        return descriptor instanceof VirtualRepoDescriptor ? (VirtualRepoDescriptor) descriptor : null;
    }

    @Override
    public RepoDescriptor repoDescriptorByKey(String key) {
        return descriptors.get(key);
    }

    @Override
    public List<RepoDescriptor> getAllRepoDescriptors() {
        return Collections.unmodifiableList(new ArrayList<>(descriptors.values()));
    }

    @Override
    public RemoteRepo remoteRepositoryByKey(String key) {
        return remoteRepos.get(key);
    }

    @Override
    public LocalRepo localOrCachedRepositoryByKey(String key) {
        LocalRepo repo = localRepos.get(key);
        if (repo == null && remoteRepos.get(key) != null) {
            // a remote repository's key stands for its cache
            repo = remoteRepos.get(key).getLocalCacheRepo();
        }
        return repo;
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(InternalRequestContext context, Repo repo,
            RepoResource resource) throws IOException {
        return getResourceStreamHandle(resource.getResponseRepoPath());
    }

    @Override
    public Repo repositoryByKey(String key) {
        Repo repo = localRepos.get(key);
        if (repo == null) {
            repo = remoteRepos.get(key);
        }
        return repo != null ? repo : virtualRepositoryByKey(key);
    }

    @Override
    public LocalRepo localRepositoryByKey(String key) {
        LocalRepo repo = localRepos.get(key);
        return repo == null || repo.isCache() ? null : repo;
    }

    @Override
    public VirtualRepo virtualRepositoryByKey(String key) {
        VirtualRepoDescriptor descriptor = virtualRepoDescriptorByKey(key);
        return descriptor == null ? null : virtualRepos.computeIfAbsent(key, k -> {
            VirtualRepo virtual = new VirtualRepo(descriptor, this::repositoryByKey);
            virtual.getStorage().adoptFiles();
            return virtual;
        });
    }

    @Override
    public boolean exists(RepoPath repoPath) {
        LocalRepo repo = storageOf(repoPath.getRepoKey());
        // the root of a repository is there as long as the repository is
        return repo != null && (repoPath.getPath().isEmpty() || repo.getFile(repoPath.getPath()).exists());
    }

    @Override
    public String getStringContent(RepoPath repoPath) {
        try (ResourceStreamHandle handle = getResourceStreamHandle(repoPath)) {
            InputStream in = handle.getInputStream();
            return in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new org.talleto.storage.StorageException("Could not read '" + repoPath + "'", e);
        }
    }

    @Override
    public org.apache.commons.compress.archivers.ArchiveInputStream archiveInputStream(RepoPath repoPath)
            throws IOException {
        LocalRepo repo = storageOf(repoPath.getRepoKey());
        if (repo == null || !repo.itemExists(repoPath.getPath())) {
            throw new java.io.FileNotFoundException("'" + repoPath + "' not found");
        }
        return new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
                new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new java.io.BufferedInputStream(
                        repo.getResourceStreamHandle(repoPath.getPath()).getInputStream())));
    }

    @Override
    public boolean mkdirs(RepoPath folder) {
        LocalRepo repo = storageOf(folder.getRepoKey());
        if (repo == null) {
            throw new org.talleto.storage.StorageException("No local or cache repository '" + folder.getRepoKey() + "'");
        }
        boolean existed = repo.getFile(folder.getPath()).isDirectory();
        repo.mkdirs(folder.getPath());
        if (!existed) {
            org.talleto.api.context.ContextHelper.get().beanForType(org.talleto.storage.event.EventsServiceImpl.class)
                    .append(org.talleto.storage.event.EventType.create, folder, true);
        }
        return !existed;
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(RepoPath repoPath) {
        LocalRepo repo = storageOf(repoPath.getRepoKey());
        if (repo == null || !repo.itemExists(repoPath.getPath())) {
            return new ResourceStreamHandle() {
                @Override
                public InputStream getInputStream() {
                    return null;
                }

                @Override
                public long getSize() {
                    return -1;
                }

                @Override
                public void close() {
                }
            };
        }
        try {
            return repo.getResourceStreamHandle(repoPath.getPath());
        } catch (IOException e) {
            throw new org.talleto.storage.StorageException("Could not read '" + repoPath + "'", e);
        }
    }

    @Override
    public RepoResource saveResource(Repo repo, SaveResourceContext context) throws IOException, RepoRejectException {
        LocalRepo storage = repo instanceof VirtualRepo ? ((VirtualRepo) repo).getStorage()
                : repo instanceof RemoteRepo ? ((RemoteRepo) repo).getLocalCacheRepo() : (LocalRepo) repo;
        if (storage == null) {
            throw new RepoRejectException("Repository '" + repo.getKey() + "' can't store items");
        }
        try (InputStream in = context.getInputStream()) {
            return storage.store(context.getRepoResource().getRepoPath().getPath(), in, null);
        }
    }

    /**
     * The storage of a local repository, cache or virtual repository.
     */
    private LocalRepo storageOf(String key) {
        LocalRepo repo = localOrCachedRepositoryByKey(key);
        if (repo == null && virtualRepoDescriptorByKey(key) != null) {
            repo = virtualRepositoryByKey(key).getStorage();
        }
        return repo;
    }

    @Override
    public org.talleto.fs.FileInfo getFileInfo(RepoPath repoPath) {
        LocalRepo repo = storageOf(repoPath.getRepoKey());
        org.talleto.storage.binstore.service.StoredBinary stored = repo == null ? null
                : repo.getStoredBinary(repoPath.getPath());
        return stored == null ? null : org.talleto.model.xstream.fs.FileInfoImpl.of(
                RepoPathFactory.create(repoPath.getRepoKey(), repoPath.getPath()), stored);
    }

    @Override
    public org.talleto.fs.FileInfo saveFileInternal(RepoPath repoPath, InputStream content)
            throws IOException, RepoRejectException {
        LocalRepo repo = storageOf(repoPath.getRepoKey());
        if (repo == null) {
            throw new RepoRejectException("Repository '" + repoPath.getRepoKey() + "' can't store items");
        }
        try (InputStream in = content) {
            repo.store(repoPath.getPath(), in, null);
        }
        return getFileInfo(repoPath);
    }

    /**
     * Stores the file and tells the storage interceptors, as one transaction (see
     * WorkQueueAsyncBeanPostProcessor.inTransaction).
     */
    @Override
    public org.talleto.fs.FileInfo deploy(RepoPath repoPath, InputStream content) throws IOException {
        return deploy(repoPath, content, new org.talleto.md.Properties());
    }

    @Override
    public org.talleto.fs.FileInfo deploy(RepoPath repoPath, InputStream content, org.talleto.md.Properties properties)
            throws IOException {
        return org.talleto.schedule.WorkQueueAsyncBeanPostProcessor.inTransaction(
                () -> deployInTransaction(repoPath, content, properties));
    }

    private org.talleto.fs.FileInfo deployInTransaction(RepoPath repoPath, InputStream content,
            org.talleto.md.Properties properties) throws IOException {
        org.talleto.api.properties.PropertiesService propertiesService = org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.api.properties.PropertiesService.class);
        org.talleto.md.Properties stored = exists(repoPath) ? propertiesService.getProperties(repoPath) : null;
        org.talleto.md.Properties deployed = new org.talleto.md.Properties(
                stored != null ? stored : new org.talleto.md.Properties());
        properties.asMap().forEach((name, values) -> {
            deployed.removeAll(name);
            deployed.putAll(name, values);
        });
        org.talleto.repo.interceptor.storage.StorageInterceptorAdapter.CreatedFile file =
                new org.talleto.repo.interceptor.storage.StorageInterceptorAdapter.CreatedFile(repoPath, deployed, stored);
        org.talleto.common.MutableStatusHolder status = new org.talleto.common.MutableStatusHolder();
        for (org.talleto.repo.interceptor.StorageInterceptor interceptor : storageInterceptors()) {
            interceptor.beforeCreate(file, status);
        }
        try {
            saveFileInternal(repoPath, content);
        } catch (RepoRejectException e) {
            throw new IOException(e.getMessage(), e);
        }
        file.setCreatedBy(org.talleto.security.AuthenticationHolder.getUsername());
        if (!properties.isEmpty()) {
            propertiesService.setProperties(repoPath, deployed, false);
        }
        for (org.talleto.repo.interceptor.StorageInterceptor interceptor : storageInterceptors()) {
            interceptor.afterCreate(file, status, new org.talleto.sapi.interceptor.context.InterceptorCreateContext());
        }
        return getFileInfo(repoPath);
    }

    /**
     * Deletes as one transaction (see WorkQueueAsyncBeanPostProcessor.inTransaction).
     */
    @Override
    public org.talleto.api.common.BasicStatusHolder undeploy(RepoPath repoPath) {
        return org.talleto.schedule.WorkQueueAsyncBeanPostProcessor.inTransaction(() -> undeployInTransaction(repoPath));
    }

    private org.talleto.api.common.BasicStatusHolder undeployInTransaction(RepoPath repoPath) {
        org.talleto.api.common.BasicStatusHolder status = new org.talleto.api.common.BasicStatusHolder();
        LocalRepo repo = storageOf(repoPath.getRepoKey());
        java.io.File file = repo == null ? null : repo.getFile(repoPath.getPath());
        if (file == null || !file.exists()) {
            status.error("Could not locate artifact '" + repoPath + "'.", 404);
            return status;
        }
        for (org.talleto.repo.interceptor.StorageInterceptor interceptor : storageInterceptors()) {
            interceptor.assertDeletePathAllowed(repoPath, status);
        }
        if (status.isError()) {
            return status;
        }
        List<org.talleto.fs.FileInfo> deleted = new java.util.ArrayList<>();
        collectFiles(repoPath, file, deleted);
        for (org.talleto.fs.FileInfo info : deleted) {
            for (org.talleto.repo.interceptor.StorageInterceptor interceptor : storageInterceptors()) {
                interceptor.beforeDelete(info, status);
            }
        }
        if (!repo.isCache() && localRepositoryByKey(repo.getKey()) != null) {
            moveToTrash(repo, deleted);
        }
        Map<org.talleto.fs.FileInfo, org.talleto.md.Properties> properties = propertiesOf(deleted);
        // the items and their properties go last, as the core's transaction ends after its interceptors
        for (org.talleto.fs.FileInfo info : deleted) {
            for (org.talleto.repo.interceptor.StorageInterceptor interceptor : storageInterceptors()) {
                interceptor.afterDelete(info, status, properties.get(info));
            }
        }
        repo.delete(repoPath.getPath());
        status.status("Successfully deleted '" + repoPath + "'.");
        return status;
    }

    /**
     * Keeps the deleted files of a local repository in the trash (data/trash/<key>/<path>: the binary store keeps
     * their content, the trash's path tree their records), except those that a NonTrashableItem bean says skip it.
     */
    private void moveToTrash(LocalRepo repo, List<org.talleto.fs.FileInfo> files) {
        java.util.Collection<org.talleto.repo.service.trash.NonTrashableItem> nonTrashables =
                org.talleto.api.context.ContextHelper.get()
                        .beansForType(org.talleto.repo.service.trash.NonTrashableItem.class).values();
        for (org.talleto.fs.FileInfo info : files) {
            if (nonTrashables.stream().anyMatch(item -> item.skipTrash(repo.getDescriptor(), info.getRelPath()))) {
                continue;
            }
            org.talleto.storage.binstore.service.StoredBinary stored = repo.getStoredBinary(info.getRelPath());
            if (stored != null) {
                LocalRepo trash = trashOf(repo);
                trash.link(info.getRelPath(), stored);
                trash.getFile(info.getRelPath());
            }
        }
    }

    /**
     * The trash of a local repository: its own path tree under data/trash.
     */
    private static LocalRepo trashOf(LocalRepo repo) {
        return new LocalRepo(repo.getDescriptor()) {
            @Override
            protected String storageFolder() {
                return "trash/" + getKey();
            }
        };
    }

    @Override
    public void zap(RepoPath repoPath) {
        RemoteRepo remote = remoteRepositoryByKey(repoPath.getRepoKey());
        LocalRepo repo = remote != null ? remote.getLocalCacheRepo() : localRepos.get(repoPath.getRepoKey());
        if (repo != null && repo.isCache()) {
            repo.delete(repoPath.getPath());
        }
    }

    /**
     * Deletes as the caller asked (the stand-in keeps no Maven metadata to calculate).
     */
    @Override
    public org.talleto.api.common.BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMavenMetadata) {
        return undeploy(repoPath);
    }

    @Override
    public org.talleto.api.common.BasicStatusHolder move(RepoPath from, RepoPath to) {
        return moveOrCopy(from, to, true);
    }

    @Override
    public org.talleto.api.common.BasicStatusHolder copy(RepoPath from, RepoPath to) {
        return moveOrCopy(from, to, false);
    }

    /**
     * Stores each file under from (or the file itself) at the same place under to, with its properties, deletes
     * the source on a move, and tells the storage interceptors of each file.
     */
    private org.talleto.api.common.BasicStatusHolder moveOrCopy(RepoPath from, RepoPath to, boolean move) {
        org.talleto.api.common.BasicStatusHolder status = new org.talleto.api.common.BasicStatusHolder();
        LocalRepo source = storageOf(from.getRepoKey());
        LocalRepo target = storageOf(to.getRepoKey());
        java.io.File file = source == null ? null : source.getFile(from.getPath());
        if (file == null || !file.exists() || target == null) {
            status.error("Could not " + (move ? "move '" : "copy '") + from + "' to '" + to + "'.", 404);
            return status;
        }
        List<org.talleto.fs.FileInfo> files = new java.util.ArrayList<>();
        collectFiles(from, file, files);
        Map<org.talleto.fs.FileInfo, org.talleto.md.Properties> properties = propertiesOf(files);
        for (org.talleto.fs.FileInfo info : move ? files : java.util.Collections.<org.talleto.fs.FileInfo>emptyList()) {
            RepoPath targetPath = RepoPathFactory.create(to.getRepoKey(),
                    to.getPath() + info.getRelPath().substring(from.getPath().length()));
            for (org.talleto.repo.interceptor.StorageInterceptor interceptor : storageInterceptors()) {
                interceptor.beforeMove(new org.talleto.repo.interceptor.storage.StorageInterceptorAdapter.StoredItem(
                        info, properties.get(info)), targetPath, status, properties.get(info));
            }
        }
        for (org.talleto.fs.FileInfo info : files) {
            RepoPath targetPath = RepoPathFactory.create(to.getRepoKey(),
                    to.getPath() + info.getRelPath().substring(from.getPath().length()));
            for (org.talleto.repo.interceptor.StorageInterceptor interceptor : storageInterceptors()) {
                if (!interceptor.isCopyOrMoveAllowed(new org.talleto.repo.interceptor.storage.StorageInterceptorAdapter
                        .StoredItem(info, properties.get(info)), targetPath, status)) {
                    return status;
                }
            }
        }
        for (org.talleto.fs.FileInfo info : files) {
            String path = to.getPath() + info.getRelPath().substring(from.getPath().length());
            try {
                org.talleto.storage.binstore.service.StoredBinary stored = source.getStoredBinary(info.getRelPath());
                if (stored == null) {
                    throw new IOException("not stored");
                }
                target.link(path, stored);
                target.setProperties(path, source.getProperties(info.getRelPath()));
            } catch (IOException e) {
                status.error("Could not store '" + to.getRepoKey() + ":" + path + "': " + e.getMessage(), 500);
                return status;
            }
        }
        // the source goes last, as the core's transaction ends after its interceptors
        for (org.talleto.fs.FileInfo info : files) {
            org.talleto.fs.FileInfo targetInfo = getFileInfo(RepoPathFactory.create(to.getRepoKey(),
                    to.getPath() + info.getRelPath().substring(from.getPath().length())));
            for (org.talleto.repo.interceptor.StorageInterceptor interceptor : storageInterceptors()) {
                if (move) {
                    interceptor.afterMove(info, targetInfo, status, properties.get(info));
                } else {
                    interceptor.afterCopy(info, targetInfo, status, properties.get(info));
                }
            }
        }
        if (move) {
            source.delete(from.getPath());
        }
        status.status((move ? "Moved '" : "Copied '") + from + "' to '" + to + "'.");
        return status;
    }

    /**
     * Moves the file or folder to the target path, into the target when it is a folder.
     */
    @Override
    public org.talleto.api.common.MoveMultiStatusHolder move(RepoPath from, RepoPath to, boolean dryRun,
            boolean suppressLayouts, boolean failFast) {
        org.talleto.api.common.MoveMultiStatusHolder status = new org.talleto.api.common.MoveMultiStatusHolder();
        if (!dryRun) {
            status.merge(move(from, into(from, to)));
        }
        return status;
    }

    /**
     * Copies the file or folder to the target path, into the target when it is a folder.
     */
    @Override
    public org.talleto.api.common.MoveMultiStatusHolder copy(RepoPath from, RepoPath to, boolean dryRun,
            boolean suppressLayouts, boolean failFast) {
        org.talleto.api.common.MoveMultiStatusHolder status = new org.talleto.api.common.MoveMultiStatusHolder();
        if (!dryRun) {
            status.merge(copy(from, into(from, to)));
        }
        return status;
    }

    @Override
    public org.talleto.api.common.MoveMultiStatusHolder copy(java.util.Set<RepoPath> pathsToCopy,
            String targetLocalRepoKey, org.talleto.md.Properties properties, boolean dryRun, boolean failFast) {
        return moveOrCopy(pathsToCopy, targetLocalRepoKey, dryRun, failFast, false);
    }

    @Override
    public org.talleto.api.common.MoveMultiStatusHolder move(java.util.Set<RepoPath> pathsToMove,
            String targetLocalRepoKey, org.talleto.md.Properties properties, boolean dryRun, boolean failFast) {
        return moveOrCopy(pathsToMove, targetLocalRepoKey, dryRun, failFast, true);
    }

    /**
     * Each item to the same path in the target repository; a dry run only checks that the target is a local
     * repository and that each source exists.
     */
    private org.talleto.api.common.MoveMultiStatusHolder moveOrCopy(java.util.Set<RepoPath> paths,
            String targetLocalRepoKey, boolean dryRun, boolean failFast, boolean move) {
        org.talleto.api.common.MoveMultiStatusHolder status = new org.talleto.api.common.MoveMultiStatusHolder();
        LocalRepo target = storageOf(targetLocalRepoKey);
        if (target == null || target.isCache()) {
            status.error("No local repository '" + targetLocalRepoKey + "'.", 404);
            return status;
        }
        for (RepoPath from : paths) {
            if (failFast && status.isError()) {
                break;
            }
            RepoPath to = RepoPathFactory.create(targetLocalRepoKey, from.getPath());
            if (dryRun) {
                if (!exists(from)) {
                    status.error("'" + from + "' does not exist.", 404);
                }
            } else {
                status.merge(move ? move(from, to) : copy(from, to));
            }
        }
        return status;
    }

    private RepoPath into(RepoPath from, RepoPath to) {
        LocalRepo target = storageOf(to.getRepoKey());
        return target != null && target.getFile(to.getPath()).isDirectory()
                ? RepoPathFactory.create(to.getRepoKey(), to.getPath().isEmpty() ? from.getName()
                : to.getPath() + "/" + from.getName()) : to;
    }

    @Override
    public List<RemoteRepoDescriptor> getRemoteRepoDescriptors() {
        List<RemoteRepoDescriptor> result = new ArrayList<>();
        remoteRepos.values().forEach(repo -> result.add(repo.getDescriptor()));
        return result;
    }

    @Override
    public List<LocalRepoDescriptor> getLocalRepoDescriptors() {
        List<LocalRepoDescriptor> result = new ArrayList<>();
        for (LocalRepo repo : localRepos.values()) {
            if (!repo.isCache()) {
                result.add(repo.getDescriptor());
            }
        }
        return result;
    }

    /**
     * Whether the current user may see the item.
     */
    @Override
    public boolean isRepoPathVisible(RepoPath repoPath) {
        return org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.api.security.AuthorizationService.class).canRead(repoPath);
    }

    /**
     * Stores the files under the folder at the same paths in the repository, then tells the import interceptors of
     * each and the storage interceptors of the import.
     */
    @Override
    public org.talleto.api.common.BasicStatusHolder importFrom(java.io.File folder, String repoKey) {
        org.talleto.api.common.BasicStatusHolder status = new org.talleto.api.common.BasicStatusHolder();
        List<org.talleto.fs.FileInfo> imported = new java.util.ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(folder.toPath())) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.filter(java.nio.file.Files::isRegularFile)::iterator) {
                RepoPath repoPath = RepoPathFactory.create(repoKey,
                        folder.toPath().relativize(file).toString().replace(java.io.File.separatorChar, '/'));
                imported.add(saveFileInternal(repoPath, java.nio.file.Files.newInputStream(file)));
            }
        } catch (IOException | RepoRejectException e) {
            status.error("Could not import '" + folder + "' into " + repoKey + ": " + e.getMessage(), 500);
            return status;
        }
        for (org.talleto.fs.FileInfo info : imported) {
            for (org.talleto.sapi.interceptor.ImportInterceptor interceptor : org.talleto.api.context.ContextHelper
                    .get().beansForType(org.talleto.sapi.interceptor.ImportInterceptor.class).values()) {
                interceptor.afterImport(new org.talleto.repo.interceptor.storage.StorageInterceptorAdapter.StoredItem(
                        info, null), status);
            }
        }
        for (org.talleto.sapi.interceptor.StorageAggregationInterceptor interceptor : org.talleto.api.context
                .ContextHelper.get().beansForType(org.talleto.sapi.interceptor.StorageAggregationInterceptor.class)
                .values()) {
            interceptor.afterRepoImport(RepoPathFactory.create(repoKey, ""), imported.size(), status);
        }
        status.status("Imported " + imported.size() + " files into " + repoKey + ".");
        return status;
    }


    @Override
    public List<VirtualRepoDescriptor> getVirtualReposContainingRepo(RepoDescriptor repo) {
        // a cache is held through its remote
        String key = repo instanceof LocalCacheRepoDescriptor
                ? ((LocalCacheRepoDescriptor) repo).getRemoteRepo().getKey() : repo.getKey();
        List<VirtualRepoDescriptor> result = new ArrayList<>();
        for (RepoDescriptor descriptor : repo == null ? java.util.Collections.<RepoDescriptor>emptyList() : descriptors.values()) {
            if (descriptor instanceof VirtualRepoDescriptor) {
                VirtualRepo virtual = virtualRepositoryByKey(descriptor.getKey());
                if (virtual.getResolvedLocalRepos().stream().anyMatch(member -> member.getKey().equals(key))
                        || virtual.getResolvedRemoteRepos().stream().anyMatch(member -> member.getKey().equals(key))) {
                    result.add((VirtualRepoDescriptor) descriptor);
                }
            }
        }
        return result;
    }

    /**
     * The properties of each file, as they are now.
     */
    private Map<org.talleto.fs.FileInfo, org.talleto.md.Properties> propertiesOf(List<org.talleto.fs.FileInfo> files) {
        Map<org.talleto.fs.FileInfo, org.talleto.md.Properties> properties = new java.util.HashMap<>();
        org.talleto.api.properties.PropertiesService service = org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.api.properties.PropertiesService.class);
        for (org.talleto.fs.FileInfo info : files) {
            properties.put(info, service.getProperties(info.getRepoPath()));
        }
        return properties;
    }

    private void collectFiles(RepoPath repoPath, java.io.File file, List<org.talleto.fs.FileInfo> files) {
        if (file.isFile()) {
            org.talleto.fs.FileInfo info = getFileInfo(repoPath);
            files.add(info != null ? info : org.talleto.model.xstream.fs.FileInfoImpl.of(repoPath, file));
            return;
        }
        java.io.File[] children = file.listFiles((dir, name) -> !(name.startsWith(".") && name.endsWith(".tmp")));
        if (children != null) {
            for (java.io.File child : children) {
                String path = repoPath.getPath().isEmpty() ? child.getName() : repoPath.getPath() + "/" + child.getName();
                collectFiles(RepoPathFactory.create(repoPath.getRepoKey(), path), child, files);
            }
        }
    }

    private java.util.Collection<org.talleto.repo.interceptor.StorageInterceptor> storageInterceptors() {
        return org.talleto.api.context.ContextHelper.get()
                .beansForType(org.talleto.repo.interceptor.StorageInterceptor.class).values();
    }

    @Override
    public org.talleto.repo.StoringRepo storingRepositoryByKey(String key) {
        return storageOf(key);
    }

    @Override
    public boolean virtualItemExists(RepoPath repoPath) {
        VirtualRepo virtual = virtualRepositoryByKey(repoPath.getRepoKey());
        return virtual != null && virtual.getStorage().getFile(repoPath.getPath()).exists();
    }

    @Override
    public void saveLocalRepoDescriptor(LocalRepoDescriptor descriptor) {
        if (localRepositoryByKey(descriptor.getKey()) != null) {
            descriptors.put(descriptor.getKey(), descriptor);
            localRepos.put(descriptor.getKey(), newLocalRepo(descriptor));
        }
    }

    /**
     * The repository of the descriptor: a release bundles repository for one of those, else a local one.
     */
    private static LocalRepo newLocalRepo(LocalRepoDescriptor descriptor) {
        return descriptor instanceof org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor
                ? new org.talleto.repo.ReleaseBundlesRepo(
                (org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor) descriptor)
                : new LocalRepo(descriptor);
    }

    @Override
    public void saveRepoConfig(org.talleto.model.RepoConfig config) {
        org.talleto.model.RepoConfig old = repoConfigOf(config.getKey());
        saveRepoConfigChange(new org.talleto.repo.RepoConfigChange(old == null
                ? org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE
                : org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE, old, config));
    }

    @Override
    public void deleteRepoConfig(String key) {
        org.talleto.model.RepoConfig old = repoConfigOf(key);
        if (old == null) {
            throw new IllegalArgumentException("Repository '" + key + "' does not exist");
        }
        saveRepoConfigChange(new org.talleto.repo.RepoConfigChange(
                org.talleto.repo.RepoConfigChange.ConfigAction.REPO_DELETE, old, null));
    }

    /**
     * The configuration of a local, remote or virtual repository (no cache); null if none.
     */
    private org.talleto.model.RepoConfig repoConfigOf(String key) {
        RepoDescriptor descriptor = descriptors.get(key);
        if (descriptor == null || descriptor instanceof LocalCacheRepoDescriptor) {
            return null;
        }
        return new org.talleto.model.RepoConfig(key, descriptor instanceof VirtualRepoDescriptor
                ? org.talleto.repo.RepoDetailsType.VIRTUAL : descriptor instanceof RemoteRepoDescriptor
                ? org.talleto.repo.RepoDetailsType.REMOTE : org.talleto.repo.RepoDetailsType.LOCAL, descriptor.getType());
    }

    private void saveRepoConfigChange(org.talleto.repo.RepoConfigChange change) {
        org.talleto.model.RepoConfig config = change.getNewRepoConfig() != null ? change.getNewRepoConfig()
                : change.getOldRepoConfig();
        Map<org.talleto.repo.RepoDetailsType, List<org.talleto.repo.RepoConfigChange>> changes =
                Collections.singletonMap(config.getRepoType(), Collections.singletonList(change));
        org.talleto.api.context.ContextHelper.get()
                .beansForType(org.talleto.repo.interceptor.RepoConfigChangeInterceptor.class).values()
                .forEach(interceptor -> interceptor.onBeforeSave(changes));
        if (change.getOldRepoConfig() != null) {
            String key = change.getOldRepoConfig().getKey();
            descriptors.remove(key);
            localRepos.remove(key);
            virtualRepos.remove(key);
            HttpRepo remote = remoteRepos.remove(key);
            if (remote != null) {
                descriptors.remove(remote.getLocalCacheRepo().getKey());
                localRepos.remove(remote.getLocalCacheRepo().getKey());
            }
        }
        if (change.getNewRepoConfig() != null) {
            String key = config.getKey();
            switch (config.getRepoType()) {
                case REMOTE:
                    RemoteRepoDescriptor remote = init(new HttpRepoDescriptor(), key, config.getPackageType());
                    remote.setUrl(config.getUrl());
                    LocalCacheRepoDescriptor cache = new LocalCacheRepoDescriptor(remote);
                    descriptors.put(cache.getKey(), cache);
                    LocalCacheRepo cacheRepo = new LocalCacheRepo(cache);
                    localRepos.put(cache.getKey(), cacheRepo);
                    remoteRepos.put(key, new HttpRepo(remote, cacheRepo));
                    break;
                case VIRTUAL:
                    VirtualRepoDescriptor virtual = init(new VirtualRepoDescriptor(), key, config.getPackageType());
                    config.getRepositories().forEach(member -> virtual.getRepositories().add(descriptors.get(member)));
                    break;
                default:
                    // a federated repository stores its files as a local one does
                    localRepos.put(key, new LocalRepo(init(new LocalRepoDescriptor(), key, config.getPackageType())));
            }
        }
    }

    @Override
    public List<org.talleto.fs.ItemInfo> getChildren(RepoPath repoPath) {
        List<org.talleto.fs.ItemInfo> children = new ArrayList<>();
        LocalRepo repo = storageOf(repoPath.getRepoKey());
        for (String name : getChildrenNames(repoPath)) {
            RepoPath child = RepoPathFactory.create(repoPath.getRepoKey(),
                    repoPath.getPath().isEmpty() ? name : repoPath.getPath() + "/" + name);
            java.io.File file = repo.getFile(child.getPath());
            children.add(file.isFile() ? org.talleto.model.xstream.fs.FileInfoImpl.of(child, file)
                    : org.talleto.model.xstream.fs.ItemInfoImpl.of(repo, child));
        }
        return children;
    }

    @Override
    public List<String> getChildrenNames(RepoPath repoPath) {
        LocalRepo repo = storageOf(repoPath.getRepoKey());
        String[] names = repo == null ? null : repo.getFile(repoPath.getPath()).list();
        List<String> result = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (!(name.startsWith(".") && name.endsWith(".tmp"))) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    @Override
    public void delete(java.util.Set<RepoPath> repoPaths) {
        for (RepoPath repoPath : repoPaths) {
            LocalRepo repo = storageOf(repoPath.getRepoKey());
            if (repo != null) {
                repo.delete(repoPath.getPath());
            }
        }
    }

    @Override
    public void zapFileFromVirtual(RepoPath repoPath) {
        VirtualRepo virtual = virtualRepositoryByKey(repoPath.getRepoKey());
        if (virtual != null) {
            virtual.getStorage().delete(repoPath.getPath());
        }
    }

    @Override
    public void saveFilesInternal(List<org.jalrenor.security.util.Pair<RepoPath, java.io.File>> files) {
        for (org.jalrenor.security.util.Pair<RepoPath, java.io.File> file : files) {
            try {
                saveFileInternal(file.getFirst(), new java.io.FileInputStream(file.getSecond()));
            } catch (IOException | RepoRejectException e) {
                throw new org.talleto.storage.StorageException("Could not store '" + file.getFirst() + "'", e);
            }
        }
    }

    @Override
    public void unexpireIfExists(VirtualRepo virtualRepo, String path) {
        if (virtualRepo.getStorage().itemExists(path)) {
            virtualRepo.getStorage().setUpdated(path, System.currentTimeMillis());
        }
    }

    @Override
    public List<VirtualRepo> getVirtualRepositories() {
        List<VirtualRepo> result = new ArrayList<>();
        for (RepoDescriptor descriptor : getAllRepoDescriptors()) {
            if (descriptor instanceof VirtualRepoDescriptor) {
                result.add(virtualRepositoryByKey(descriptor.getKey()));
            }
        }
        return result;
    }

    @Override
    public List<String> getAllRepoKeys() {
        return new ArrayList<>(descriptors.keySet());
    }

    @Override
    public LocalRepo getLocalRepository(RepoPath repoPath) {
        return localRepositoryByKey(repoPath.getRepoKey());
    }

    @Override
    public void saveRepoDescriptor(RepoDescriptor descriptor) {
        String key = descriptor.getKey();
        if (descriptors.get(key) == descriptor) {
            return;
        }
        descriptors.put(key, descriptor);
        if (descriptor instanceof LocalRepoDescriptor) {
            LocalRepo repo = newLocalRepo((LocalRepoDescriptor) descriptor);
            localRepos.put(key, repo);
            repo.adoptFiles();
        } else if (descriptor instanceof RemoteRepoDescriptor) {
            HttpRepo old = remoteRepos.get(key);
            LocalCacheRepo cacheRepo = old != null ? old.getLocalCacheRepo() : null;
            if (cacheRepo == null) {
                LocalCacheRepoDescriptor cache = new LocalCacheRepoDescriptor((RemoteRepoDescriptor) descriptor);
                descriptors.put(cache.getKey(), cache);
                cacheRepo = new LocalCacheRepo(cache);
                localRepos.put(cache.getKey(), cacheRepo);
                cacheRepo.adoptFiles();
            }
            remoteRepos.put(key, new HttpRepo((RemoteRepoDescriptor) descriptor, cacheRepo));
        } else if (descriptor instanceof VirtualRepoDescriptor) {
            virtualRepos.remove(key);
        }
    }

    @Override
    public org.talleto.api.common.BasicStatusHolder removeRepository(String repoKey) {
        org.talleto.api.common.BasicStatusHolder status = new org.talleto.api.common.BasicStatusHolder();
        RepoDescriptor descriptor = descriptors.get(repoKey);
        if (descriptor == null || descriptor instanceof LocalCacheRepoDescriptor) {
            status.error("Repository " + repoKey + " does not exist", 404);
            return status;
        }
        for (org.talleto.repo.interceptor.StorageInterceptor interceptor : storageInterceptors()) {
            interceptor.assertDeleteRepoAllowed(repoKey, status);
        }
        if (status.isError()) {
            return status;
        }
        List<LocalRepo> stores = new ArrayList<>();
        if (localRepos.get(repoKey) != null) {
            stores.add(localRepos.get(repoKey));
        }
        HttpRepo remote = remoteRepos.remove(repoKey);
        if (remote != null) {
            stores.add(remote.getLocalCacheRepo());
            descriptors.remove(remote.getLocalCacheRepo().getKey());
            localRepos.remove(remote.getLocalCacheRepo().getKey());
        }
        VirtualRepo virtual = virtualRepos.remove(repoKey);
        if (virtual != null) {
            stores.add(virtual.getStorage());
        }
        descriptors.remove(repoKey);
        localRepos.remove(repoKey);
        for (LocalRepo store : stores) {
            store.delete("");
        }
        for (RepoDescriptor other : descriptors.values()) {
            if (other instanceof VirtualRepoDescriptor) {
                ((VirtualRepoDescriptor) other).getRepositories().remove(descriptor);
            }
        }
        return status;
    }

    @Override
    public List<VirtualRepoDescriptor> getVirtualRepoDescriptors() {
        List<VirtualRepoDescriptor> result = new ArrayList<>();
        descriptors.values().stream().filter(VirtualRepoDescriptor.class::isInstance)
                .forEach(descriptor -> result.add((VirtualRepoDescriptor) descriptor));
        return result;
    }
}
