/*
 * Static helpers that connect the gems add-on to repository services: reading and saving resource
 * streams, gzipping through temp files, checking existence and last-modified times, running
 * downloads and deploys, copying stored items to local files, reading and changing properties and
 * licenses, and listing the Gems repositories behind a virtual repository. Every method takes the
 * keys, paths and services it needs as arguments, and the class keeps no state apart from its
 * logger.
 */
package org.talleto.addon.gems.helpers;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.license.LicensesAddon;
import org.talleto.api.artifact.ArtifactInfo;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.DeployService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.TranslatedArtifactoryRequest;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoResolver;
import org.talleto.fs.FileInfo;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.api.request.ArtifactoryRequest;
import org.talleto.request.NullRequestContext;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.tree.ItemNode;
import org.talleto.storage.fs.tree.ItemTree;
import org.talleto.storage.fs.tree.file.JavaIOFileAdapter;
import org.talleto.webapp.servlet.HttpArtifactoryRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RepoHelper {

    private static final Logger log = LoggerFactory.getLogger(RepoHelper.class);

    public static InputStream getResourceStream(String repoKey, String path, RepositoryService repositoryService) {
        // Only the handle's input stream is returned, so closing it is left to the caller.
        return repositoryService.getResourceStreamHandle(RepoPathFactory.create(repoKey, path)).getInputStream();
    }

    public static InputStream gz(InputStream inputStream, File tempDir) throws IOException {

        // The compressed data goes to a temp file created in tempDir, and the returned stream
        // reads that file. The file is named with a "temp" prefix and a "gz" suffix, with no dot
        // added.
        File tempFile = File.createTempFile("temp", "gz", tempDir);
        try (GZIPOutputStream gzStream = new GZIPOutputStream(new FileOutputStream(tempFile))) {
            IOUtils.copy(inputStream, gzStream);
            return new FileInputStream(tempFile);
        }
    }

    /* returns true if resource is present in the repository. If it is real, exists() is used. Otherwise
    the return value is based on last modified date. */
    public static boolean resourceExists(String repoKey, String path, InternalRepositoryService repositoryService) {
        Repo repo = repositoryService.repositoryByKey(repoKey);
        if (repo == null) {
            return false;
        }

        // A repository that is not real has no direct exists check here, so its existence is
        // judged by getLastModified, which returns 0 when nothing is found.
        if (!repo.isReal()) {
            return (getLastModified(repoKey, path, repositoryService) != 0);
        }

        return repositoryService.exists(new RepoPathImpl(repoKey, path));
    }

    public static void saveResourceStream(String repoKey, String path, InputStream inputStream,
            InternalRepositoryService repositoryService)
            throws IOException, RepoRejectException {
        repositoryService.saveFileInternal(RepoPathFactory.create(repoKey, path), inputStream);
    }

    public static JerseyArtifactoryResponse processDownload(String repoKey, String path, HttpServletRequest request,
            HttpServletResponse response, DownloadService downloadService) throws IOException {
        RepoPath repoPath = new RepoPathImpl(repoKey, path);
        // The incoming servlet request is wrapped and paired with the given repo path. The
        // download service writes its result into a new response object, and that object is
        // returned for the caller to send or inspect.
        ArtifactoryRequest req = new TranslatedArtifactoryRequest(repoPath, new HttpArtifactoryRequest(request));
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        downloadService.process(req, res);
        return res;
    }

    public static void deployFile(String repoKey, String path, File file,
            InternalRepositoryService repositoryService, DeployService deployService, SecurityService securityService)
            throws RepoRejectException {
        // This path carries only the repository key and is used just to find the local
        // repository's descriptor. The artifact's own path reaches the deploy call through
        // ArtifactInfo.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        RepoDescriptor localRepoDescriptor = repositoryService.getLocalRepository(repoPath).getDescriptor();
        deployService.deploy(localRepoDescriptor, new ArtifactInfo(path), file, null, false, false, null);
    }

    public static File vfsItemToFile(VfsItem fsItem, File file) throws IOException {
        RepoPath repoPath = fsItem.getRepoPath();
        return repoPathToFile(repoPath, file);
    }

    public static File fileInfoToFile(FileInfo fileInfo, File file) throws IOException {
        RepoPath repoPath = fileInfo.getRepoPath();
        return repoPathToFile(repoPath, file);
    }

    private static File repoPathToFile(RepoPath repoPath, File file) throws IOException {
        // The nested resources are closed in reverse order, output first, and the target file is
        // overwritten with the stored content. The same File object is returned.
        try (InputStream inputStream = repoPathToStream(repoPath)) {
            try (OutputStream outputStream = new FileOutputStream(file)) {
                IOUtils.copy(inputStream, outputStream);
                return file;
            }
        }
    }

    private static InputStream repoPathToStream(RepoPath repoPath) {
        // The tree is built from the given path, and the content is read from its root node
        // through the java.io adapter.
        ItemTree itemTree = new ItemTree(repoPath);
        ItemNode rootNode = itemTree.getRootNode();
        return new JavaIOFileAdapter(rootNode).getStream();
    }

    public static Map<String, Multimap<String, String>> getProperties(String repoKey, String repoPathPrefix,
            List<String> names, List<String> propertyNames, PropertiesService propertiesService) {
        // Every name gets an entry, even one with no matching properties. Values are held in a
        // HashMultimap, so repeated values for one property collapse into one.
        Map<String, Multimap<String, String>> map = new HashMap<>();
        for (String name : names) {
            map.put(name, HashMultimap.<String, String>create());
            // For example, prefix "gems" and name "a-1.0.gem" give the path "gems/a-1.0.gem" in
            // repoKey.
            RepoPath repoPath = new RepoPathImpl(repoKey, repoPathPrefix + "/" + name);
            for (String propertyName : propertyNames) {
                // The properties are fetched again for each property name, and a property the item
                // lacks gives null and is skipped.
                Set<String> strings = propertiesService.getProperties(repoPath).get(propertyName);
                if (strings != null) {
                    map.get(name).putAll(propertyName, strings);
                }
            }
        }
        return map;
    }

    public static void setLicenses(String repoKey, String path, String[] licenseNames) {
        // The license add-on is looked up from the application context on each call.
        LicensesAddon licenseAddon =
                ContextHelper.get().beanForType(AddonsManager.class)
                        .addonByType(LicensesAddon.class);
        licenseAddon.setLicensePropsOnPath(new RepoPathImpl(repoKey, path), licenseNames);
    }

    public static void setProperty(String repoKey, String path, String propertyName, String[] values, PropertiesService propertiesService) {
        propertiesService.addProperty(new RepoPathImpl(repoKey, path), null, new Property(propertyName), values);
    }

    public static void deleteProperty(String repoKey, String path, String property, PropertiesService propertiesService) {
        // A missing item is only logged, and the exception is not passed on, so the caller carries
        // on as if the delete had happened.
        try {
            propertiesService.deleteProperty(new RepoPathImpl(repoKey, path), property);
        } catch (ItemNotFoundRuntimeException e) {
            log.error("Cannot change properties for {}: Item not found.", new RepoPathImpl(repoKey, path));
        }
    }

    public static String first(Collection<String> strings) {
        // Returns null for a null or empty collection. Otherwise it returns the first element in
        // iteration order, which for a set depends on the set's implementation.
        return strings == null || strings.isEmpty() ? null : strings.iterator().next();
    }

    public static BasicStatusHolder undeploy(String repoKey, String path,
            InternalRepositoryService repositoryService) {
        return repositoryService.undeploy(RepoPathFactory.create(repoKey, path), false);
    }

    public static long getLastModified(String repoKey, String path, InternalRepositoryService repositoryService) {
        Repo repo = repositoryService.repositoryByKey(repoKey);
        RepoPath gemSpecPath = new RepoPathImpl(repoKey, path);
        // Stays 0 when the repository key is unknown, when a virtual repository has no such file,
        // or when the item lookup throws ItemNotFoundRuntimeException.
        long lastModified = 0;
        try {
            if (repo != null) {
                if (repo.isReal()) {
                    lastModified = repo.getInfo(new NullRequestContext(gemSpecPath)).getLastModified();
                } else {
                    // Any repository that is not real is cast to VirtualRepo here.
                    VfsFile specFile = ((VirtualRepo) repo).getImmutableFile(gemSpecPath);
                    if (specFile != null) {
                        lastModified = specFile.getInfo().getLastModified();
                    }
                }
            }
        } catch (ItemNotFoundRuntimeException e) {
            // ignore
        }
        return lastModified;
    }

    public static List<Repo> assembleSearchRepositoriesList(String virtualRepoKey,
            InternalRepositoryService repositoryService) {
        // An unknown virtual key gives an empty list, and otherwise the order follows the
        // resolver's ordered real repositories.
        List<Repo> orderedRepos = Lists.newArrayList();
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo != null) {
            VirtualRepoResolver virtualRepoResolver = new VirtualRepoResolver(virtualRepo.getDescriptor());
            for (RealRepoDescriptor repoDescriptor : virtualRepoResolver.getOrderedRepos()) {
                // Blacked-out repositories and those whose type is not Gems are left out.
                if (!repoDescriptor.isBlackedOut() && repoDescriptor.getType().equals(RepoType.Gems)) {
                    Repo repo = repositoryService.repositoryByKey(repoDescriptor.getKey());
                    orderedRepos.add(repo);
                }
            }
        }
        return orderedRepos;
    }

    public static List<Repo> assembleSearchRepositoriesListByPriorityResolution(String virtualRepoKey,
            InternalRepositoryService repositoryService, boolean isPriorityResolutionEnabled) {
        List<Repo> orderedRepos = Lists.newArrayList();
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo != null) {
            VirtualRepoResolver virtualRepoResolver = new VirtualRepoResolver(virtualRepo.getDescriptor());
            for (RealRepoDescriptor repoDescriptor : virtualRepoResolver.getOrderedRepos()) {
                // Adds one more filter, that the priority-resolution flag equals the argument.
                // Calls with true and with false therefore split the eligible repositories into
                // two disjoint lists, each kept in resolver order.
                if (!repoDescriptor.isBlackedOut() && repoDescriptor.getType().equals(RepoType.Gems)
                        && repoDescriptor.isPriorityResolution() == isPriorityResolutionEnabled) {
                    Repo repo = repositoryService.repositoryByKey(repoDescriptor.getKey());
                    orderedRepos.add(repo);
                }
            }
        }
        return orderedRepos;
    }
}
