// Stand-in for the server core: the repositories read from the start's settings, their items in the item store.
// Settings: repositories=<key>,<key>,...; repo.<key>.type=local|remote|virtual; repo.<key>.packageType=npm|...;
// remote: repo.<key>.url, .username, .password, .retrievalCachePeriodSecs, .offline; virtual: repo.<key>.repositories,
// .defaultDeploymentRepo, .externalDependencies.enabled, .externalDependencies.remoteRepo,
// .externalDependencies.patterns, .virtualRetrievalCachePeriodSecs; any: .description, .blackedOut, .priorityResolution.
// A remote repository <key> caches into the local repository <key>-cache.
package org.talleto.repo.service;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ArtifactoryProperties;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.StorageInterceptor;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.repo.ItemStore;
import org.springframework.stereotype.Service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Service
public class RepositoryServiceImpl implements InternalRepositoryService {

    private final ItemStore store;
    private final Map<String, RepoDescriptor> descriptors = new LinkedHashMap<>();
    private final Map<String, Repo<?>> repos = new LinkedHashMap<>();

    public RepositoryServiceImpl() {
        ArtifactoryHome home = ArtifactoryHome.get();
        this.store = new ItemStore(home.getDataDir());
        load(home.getArtifactoryProperties());
    }

    public ItemStore getItemStore() {
        return store;
    }

    private void load(ArtifactoryProperties settings) {
        List<String> keys = list(settings.getProperty("repositories", ""));
        Map<String, String> types = new LinkedHashMap<>();
        for (String key : keys) {
            types.put(key, settings.getProperty("repo." + key + ".type", "local"));
        }
        // real repositories first, so that virtual ones can point at them
        for (String key : keys) {
            String type = types.get(key);
            boolean priority = bool(settings, key, "priorityResolution");
            if ("local".equals(type)) {
                LocalRepoDescriptor descriptor = base(new LocalRepoDescriptor(), settings, key);
                descriptor.setBlackedOut(bool(settings, key, "blackedOut"));
                descriptors.put(key, descriptor);
                repos.put(key, new LocalRepoImpl<>(descriptor, store, priority));
            } else if ("remote".equals(type)) {
                HttpRepoDescriptor descriptor = base(new HttpRepoDescriptor(), settings, key);
                descriptor.setUrl(settings.getProperty("repo." + key + ".url", null));
                descriptor.setUsername(settings.getProperty("repo." + key + ".username", null));
                descriptor.setPassword(settings.getProperty("repo." + key + ".password", null));
                descriptor.setBlackedOut(bool(settings, key, "blackedOut"));
                descriptor.setOffline(bool(settings, key, "offline"));
                long period = Long.parseLong(settings.getProperty("repo." + key + ".retrievalCachePeriodSecs", "7200"));
                HttpRepo remote = new HttpRepo(descriptor, store, priority, period);
                LocalCacheRepoDescriptor cacheDescriptor = new LocalCacheRepoDescriptor();
                cacheDescriptor.setKey(key + "-cache");
                cacheDescriptor.setType(descriptor.getType());
                cacheDescriptor.setRemoteRepo(descriptor);
                LocalCacheRepoImpl cache = new LocalCacheRepoImpl(cacheDescriptor, store, remote);
                remote.setLocalCacheRepo(cache);
                descriptors.put(key, descriptor);
                descriptors.put(cacheDescriptor.getKey(), cacheDescriptor);
                repos.put(key, remote);
                repos.put(cacheDescriptor.getKey(), cache);
            }
        }
        for (String key : keys) {
            if ("virtual".equals(types.get(key))) {
                descriptors.put(key, base(new VirtualRepoDescriptor(), settings, key));
            }
        }
        for (String key : keys) {
            if ("virtual".equals(types.get(key))) {
                VirtualRepoDescriptor descriptor = (VirtualRepoDescriptor) descriptors.get(key);
                for (String member : list(settings.getProperty("repo." + key + ".repositories", ""))) {
                    if (descriptors.containsKey(member)) {
                        descriptor.getRepositories().add(descriptors.get(member));
                    }
                }
                RepoDescriptor deployTo = descriptors.get(settings.getProperty("repo." + key + ".defaultDeploymentRepo", ""));
                if (deployTo instanceof LocalRepoDescriptor) {
                    descriptor.setDefaultDeploymentRepo((LocalRepoDescriptor) deployTo);
                }
                descriptor.getExternalDependencies().setEnabled(bool(settings, key, "externalDependencies.enabled"));
                RepoDescriptor remote = descriptors.get(settings.getProperty("repo." + key + ".externalDependencies.remoteRepo", ""));
                if (remote instanceof RemoteRepoDescriptor) {
                    descriptor.getExternalDependencies().setRemoteRepo((RemoteRepoDescriptor) remote);
                }
                descriptor.getExternalDependencies().getPatterns()
                        .addAll(list(settings.getProperty("repo." + key + ".externalDependencies.patterns", "")));
                descriptor.getVirtualCacheConfig().setVirtualRetrievalCachePeriodSecs(Long.parseLong(
                        settings.getProperty("repo." + key + ".virtualRetrievalCachePeriodSecs", "600")));
                repos.put(key, new VirtualRepo(descriptor, store, repos::get));
            }
        }
    }

    private static <T extends RepoBaseDescriptor> T base(T descriptor, ArtifactoryProperties settings, String key) {
        descriptor.setKey(key);
        descriptor.setType(RepoType.fromType(settings.getProperty("repo." + key + ".packageType", "generic")));
        descriptor.setDescription(settings.getProperty("repo." + key + ".description", null));
        return descriptor;
    }

    private static boolean bool(ArtifactoryProperties settings, String key, String name) {
        return Boolean.parseBoolean(settings.getProperty("repo." + key + "." + name, "false"));
    }

    private static List<String> list(String value) {
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    @Override
    public RepoDescriptor repoDescriptorByKey(String key) {
        return descriptors.get(key);
    }

    @Override
    public LocalRepoDescriptor localOrCachedRepoDescriptorByKey(String key) {
        RepoDescriptor descriptor = descriptors.get(key);
        if (descriptor instanceof LocalRepoDescriptor) {
            return (LocalRepoDescriptor) descriptor;
        }
        if (descriptor instanceof RemoteRepoDescriptor) {
            return (LocalRepoDescriptor) descriptors.get(key + "-cache");
        }
        return null;
    }

    @Override
    public RemoteRepoDescriptor remoteRepoDescriptorByKey(String key) {
        RepoDescriptor descriptor = descriptors.get(key);
        return descriptor instanceof RemoteRepoDescriptor ? (RemoteRepoDescriptor) descriptor : null;
    }

    @Override
    public VirtualRepoDescriptor virtualRepoDescriptorByKey(String key) {
        RepoDescriptor descriptor = descriptors.get(key);
        return descriptor instanceof VirtualRepoDescriptor ? (VirtualRepoDescriptor) descriptor : null;
    }

    @Override
    public List<RepoDescriptor> getAllRepoDescriptors() {
        return new ArrayList<>(descriptors.values());
    }

    @Override
    public Repo repositoryByKey(String key) {
        return repos.get(key);
    }

    @Override
    public LocalRepo localRepositoryByKey(String key) {
        Repo<?> repo = repos.get(key);
        return repo instanceof LocalRepo && !repo.isCache() ? (LocalRepo) repo : null;
    }

    @Override
    public LocalRepo localOrCachedRepositoryByKey(String key) {
        Repo<?> repo = repos.get(key);
        if (repo instanceof RemoteRepo) {
            return ((RemoteRepo<?>) repo).getLocalCacheRepo();
        }
        return repo instanceof LocalRepo ? (LocalRepo) repo : null;
    }

    @Override
    public RemoteRepo remoteRepositoryByKey(String key) {
        Repo<?> repo = repos.get(key);
        return repo instanceof RemoteRepo ? (RemoteRepo) repo : null;
    }

    @Override
    public VirtualRepo virtualRepositoryByKey(String key) {
        Repo<?> repo = repos.get(key);
        return repo instanceof VirtualRepo ? (VirtualRepo) repo : null;
    }

    @Override
    public boolean exists(RepoPath repoPath) {
        return store.exists(repoPath);
    }

    @Override
    public FileInfo getFileInfo(RepoPath repoPath) {
        return store.getFileInfo(repoPath);
    }

    @Override
    public List<ItemInfo> getChildren(RepoPath folder) {
        return store.getChildren(folder);
    }

    @Override
    public FileInfo deploy(RepoPath repoPath, InputStream content) {
        FileInfo info = saveFileInternal(repoPath, content);
        MutableStatusHolder status = new MutableStatusHolder();
        for (StorageInterceptor interceptor : interceptors()) {
            interceptor.afterCreate(info, status);
        }
        return info;
    }

    @Override
    public BasicStatusHolder undeploy(RepoPath repoPath) {
        MutableStatusHolder status = new MutableStatusHolder();
        List<ItemInfo> deleted = new ArrayList<>();
        if (store.isFolder(repoPath)) {
            deleted.addAll(store.getFilesUnder(repoPath));
        } else {
            FileInfo info = store.getFileInfo(repoPath);
            if (info != null) {
                deleted.add(info);
            }
        }
        if (!store.delete(repoPath)) {
            status.error("Could not locate artifact '" + repoPath + "'.", 404);
            return status;
        }
        for (ItemInfo item : deleted) {
            for (StorageInterceptor interceptor : interceptors()) {
                interceptor.afterDelete(item, status);
            }
        }
        status.status("Successfully deleted '" + repoPath + "'.");
        return status;
    }

    private Collection<StorageInterceptor> interceptors() {
        return ContextHelper.get().beansForType(StorageInterceptor.class).values();
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(RepoPath repoPath) {
        try {
            FileInfo info = store.getFileInfo(repoPath);
            if (info == null) {
                throw new StorageException("No file at " + repoPath);
            }
            return new ResourceStreamHandle(store.read(repoPath), info.getSize());
        } catch (IOException e) {
            throw new StorageException("Could not read " + repoPath, e);
        }
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(InternalRequestContext context, Repo repo, RepoResource resource) {
        return getResourceStreamHandle(resource.getResponseRepoPath());
    }

    @Override
    public FileInfo saveFileInternal(RepoPath repoPath, InputStream content) {
        try {
            return store.save(repoPath, content);
        } catch (IOException e) {
            throw new StorageException("Could not store " + repoPath, e);
        }
    }
}
