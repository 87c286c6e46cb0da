// Stand-in for the server core: the properties of the items of local repositories, caches and virtual repositories,
// kept by the repository storage; several values of a name are stored joined by commas.
package org.talleto.properties;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.md.Properties;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.storage.StorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PropertiesServiceImpl implements PropertiesService,
        org.talleto.storage.fs.service.PropertiesService {
    private static final Logger log = LoggerFactory.getLogger(PropertiesServiceImpl.class);

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private org.talleto.storage.event.EventsServiceImpl eventsService;

    @Override
    public Properties getProperties(RepoPath repoPath) {
        Properties properties = new Properties();
        LocalRepo storage = storage(repoPath.getRepoKey());
        if (storage == null) {
            return properties;
        }
        try {
            storage.getProperties(repoPath.getPath()).forEach((name, value) -> {
                for (String single : StringUtils.split(value, ',')) {
                    properties.put(name, single);
                }
            });
        } catch (IOException e) {
            throw new StorageException("Could not read the properties of " + repoPath, e);
        }
        return properties;
    }

    @Override
    public boolean setProperties(RepoPath repoPath, Properties properties) {
        return setProperties(repoPath, properties, false);
    }

    @Override
    public boolean setProperties(RepoPath repoPath, Properties properties, boolean withPermissionCheck) {
        if (withPermissionCheck && !authorizationService.canAnnotate(repoPath)) {
            log.debug("{} may not annotate {}", authorizationService.currentUsername(), repoPath);
            return false;
        }
        LocalRepo storage = storage(repoPath.getRepoKey());
        if (storage == null) {
            return false;
        }
        Map<String, String> stored = new LinkedHashMap<>();
        properties.asMap().forEach((name, values) -> stored.put(name, String.join(",", values)));
        try {
            storage.setProperties(repoPath.getPath(), stored);
            eventsService.propertiesChanged(repoPath, storage.getFile(repoPath.getPath()).isDirectory());
            return true;
        } catch (IOException e) {
            log.warn("Could not store the properties of {}: {}", repoPath, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean addProperty(RepoPath repoPath, org.talleto.descriptor.property.PropertySet propertySet,
            org.talleto.descriptor.property.Property property, String... values) {
        String key = propertySet == null ? property.getName() : propertySet.getName() + "." + property.getName();
        Properties properties = getProperties(repoPath);
        properties.removeAll(key);
        properties.putAll(key, java.util.Arrays.asList(values));
        return setProperties(repoPath, properties, false);
    }

    @Override
    public Map<Long, java.util.Set<String>> getProperties(java.util.List<Long> itemIds, String propertyKey) {
        Map<Long, java.util.Set<String>> result = new LinkedHashMap<>();
        for (Long id : itemIds) {
            RepoPath repoPath = org.talleto.storage.fs.NodeIds.pathOf(id);
            java.util.Set<String> values = repoPath == null ? java.util.Collections.emptySet()
                    : getProperties(repoPath).get(propertyKey);
            if (!values.isEmpty()) {
                result.put(id, values);
            }
        }
        return result;
    }

    @Override
    public Map<Long, Properties> getAllProperties(String repoKey, String propertyKey, java.util.List<String> values) {
        Map<Long, Properties> result = new LinkedHashMap<>();
        LocalRepo storage = storage(repoKey);
        java.io.File root = storage == null ? null : storage.getFile("");
        if (root == null || !root.isDirectory()) {
            return result;
        }
        for (java.io.File file : org.apache.commons.io.FileUtils.listFiles(root, null, true)) {
            String path = root.toPath().relativize(file.toPath()).toString().replace(java.io.File.separatorChar, '/');
            RepoPath repoPath = org.talleto.repo.RepoPathFactory.create(repoKey, path);
            Properties properties = getProperties(repoPath);
            if (properties.get(propertyKey).stream().anyMatch(values::contains)) {
                result.put(org.talleto.storage.fs.NodeIds.of(repoPath), properties);
            }
        }
        return result;
    }

    @Override
    public void deleteProperty(RepoPath repoPath, String propertyKey) {
        Properties properties = getProperties(repoPath);
        properties.removeAll(propertyKey);
        setProperties(repoPath, properties, false);
    }

    private LocalRepo storage(String repoKey) {
        Repo repo = repositoryService.repositoryByKey(repoKey);
        if (repo instanceof RemoteRepo) {
            return ((RemoteRepo) repo).getLocalCacheRepo();
        }
        if (repo instanceof VirtualRepo) {
            return ((VirtualRepo) repo).getStorage();
        }
        return (LocalRepo) repo;
    }

    @Override
    public boolean addProperty(RepoPath repoPath, org.talleto.descriptor.property.PropertySet propertySet,
            org.talleto.descriptor.property.Property property, boolean withPermissionCheck, String... values) {
        if (withPermissionCheck && !authorizationService.canAnnotate(repoPath)) {
            log.debug("{} may not annotate {}", authorizationService.currentUsername(), repoPath);
            return false;
        }
        return addProperty(repoPath, propertySet, property, values);
    }

    @Override
    public void addPropertyRecursively(RepoPath repoPath, org.talleto.descriptor.property.PropertySet propertySet,
            org.talleto.descriptor.property.Property property, boolean withPermissionCheck, String... values) {
        for (RepoPath item : itemAndDescendants(repoPath)) {
            addProperty(item, propertySet, property, withPermissionCheck, values);
        }
    }

    @Override
    public void addPropertyRecursivelyMultiple(RepoPath repoPath,
            org.talleto.descriptor.property.PropertySet propertySet,
            Map<org.talleto.descriptor.property.Property, java.util.List<String>> propertyMap,
            boolean withPermissionCheck) {
        for (RepoPath item : itemAndDescendants(repoPath)) {
            propertyMap.forEach((property, values) -> addProperty(item, propertySet, property, withPermissionCheck,
                    values.toArray(new String[0])));
        }
    }

    @Override
    public boolean deleteProperty(RepoPath repoPath, String propertyKey, boolean withPermissionCheck) {
        if (withPermissionCheck && !authorizationService.canAnnotate(repoPath)) {
            log.debug("{} may not annotate {}", authorizationService.currentUsername(), repoPath);
            return false;
        }
        deleteProperty(repoPath, propertyKey);
        return true;
    }

    @Override
    public void deletePropertyRecursively(RepoPath repoPath, String propertyKey, boolean withPermissionCheck) {
        for (RepoPath item : itemAndDescendants(repoPath)) {
            deleteProperty(item, propertyKey, withPermissionCheck);
        }
    }

    @Override
    public void addPropertySha256RecursivelyMultiple(RepoPath repoPath) {
        for (RepoPath item : itemAndDescendants(repoPath)) {
            if (repositoryService.getFileInfo(item) == null) {
                continue;
            }
            try (org.talleto.resource.ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(item);
                 java.io.InputStream in = handle.getInputStream()) {
                addProperty(item, null, new org.talleto.descriptor.property.Property("sha256"),
                        org.apache.commons.codec.digest.DigestUtils.sha256Hex(in));
            } catch (IOException e) {
                throw new StorageException("Could not read '" + item + "'", e);
            }
        }
    }

    private java.util.List<RepoPath> itemAndDescendants(RepoPath repoPath) {
        java.util.List<RepoPath> items = new java.util.ArrayList<>();
        items.add(repoPath);
        if (repositoryService.getFileInfo(repoPath) == null) {
            repositoryService.getChildrenDeeply(repoPath).forEach(item -> items.add(item.getRepoPath()));
        }
        return items;
    }
}
