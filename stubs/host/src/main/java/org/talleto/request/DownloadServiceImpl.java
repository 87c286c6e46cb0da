// Stand-in for the server core: serves a repository item: from a local repository or cache, or through a remote
// repository (from its cache while fresh, else fetched). A request naming a zip resource path gets that entry of
// the archive item through the filtered-resources add-on (addonByType). A virtual repository serves, after its
// VirtualRepoInterceptor beans have had their say, what it stored itself at the path, else the first member (locals,
// then remotes) that has the item; what an interceptor's onBeforeReturn answers not found is not served.
// The Xray add-on (addonByType) may block the download of a stored artifact (403). A local file marked as filtered is
// served with its template filled by the filtered-resources add-on (addonByType).
package org.talleto.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.talleto.api.request.ArtifactoryRequest;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.fs.RepoResource;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DownloadServiceImpl implements DownloadService {
    private static final Logger log = LoggerFactory.getLogger(DownloadServiceImpl.class);

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public void process(ArtifactoryRequest request, ArtifactoryResponse response) throws IOException {
        InternalArtifactoryRequest internal = request instanceof InternalArtifactoryRequest
                ? (InternalArtifactoryRequest) request : new InternalArtifactoryRequest(request.getRepoPath(), true);
        RepoPath repoPath = internal.getRepoPath();
        String key = repoPath.getRepoKey();
        VirtualRepo virtual = repositoryService.virtualRepositoryByKey(key);
        if (virtual != null) {
            processVirtual(virtual, internal, response);
            return;
        }
        RemoteRepo remote = repositoryService.remoteRepositoryByKey(key);
        LocalRepo local = remote != null ? remote.getLocalCacheRepo() : repositoryService.localOrCachedRepositoryByKey(key);
        if (local == null) {
            response.sendError(404, "Repository '" + key + "' not found", log);
            return;
        }
        RepoResource resource = remote != null ? remote.getInfo(new DownloadRequestContext(internal))
                : local.getInfo(repoPath.getPath());
        if (!resource.isFound()) {
            sendUnfound(resource, response);
            return;
        }
        String path = resource.getRepoPath().getPath();
        if (blockedByXray(resource.getRepoPath(), response)) {
            return;
        }
        if (internal.getZipResourcePath() != null) {
            sendZipEntry(internal, resource, local, path, response);
            return;
        }
        InputStream content = binaryOf(local, path, response);
        if (content == null) {
            return;
        }
        if (sentFiltered(internal, resource, content, response)) {
            return;
        }
        response.setStatus(200);
        response.setContentType(contentType(path));
        response.setContentLength(resource.getSize());
        response.setLastModified(resource.getLastModified());
        setItemHeaders(local, path, response);
        if (response instanceof InternalArtifactoryResponse) {
            // an internal response takes the content through sendStream (the legacy download's progress reports)
            response.sendStream(content);
            return;
        }
        try (InputStream in = content) {
            OutputStream out = response.getOutputStream();
            IOUtils.copy(in, out);
            out.flush();
        }
    }

    /**
     * The core's download-block hook: the Xray add-on may block the download of an artifact its scanner flags (403).
     */
    private boolean blockedByXray(RepoPath repoPath, ArtifactoryResponse response) throws IOException {
        org.talleto.addon.xray.ArtifactXrayDownloadStatus status = ContextHelper.get()
                .beanForType(org.talleto.addon.AddonsManager.class).addonByType(org.talleto.addon.xray.XrayAddon.class)
                .isDownloadBlockedWithReason(repoPath);
        if (status.isBlocked()) {
            response.sendError(403, "The download of '" + repoPath + "' is blocked by Xray: " + status.getBlockReason(),
                    log);
            return true;
        }
        return false;
    }

    /**
     * A file marked as filtered is served as its template filled (addonByType(FilteredResourcesAddon)).
     */
    private boolean sentFiltered(InternalArtifactoryRequest request, RepoResource resource, InputStream content,
            ArtifactoryResponse response) throws IOException {
        org.talleto.addon.filteredresources.FilteredResourcesAddon filtered = ContextHelper.get()
                .beanForType(org.talleto.addon.AddonsManager.class)
                .addonByType(org.talleto.addon.filteredresources.FilteredResourcesAddon.class);
        if (resource.getInfo() == null || !filtered.isFilteredResourceFile(resource.getRepoPath())) {
            return false;
        }
        RepoResource answer;
        try (InputStream in = content) {
            answer = filtered.getFilteredResource(request, resource.getInfo(), in);
        }
        if (!answer.isFound()) {
            UnfoundRepoResource unfound = (UnfoundRepoResource) answer;
            response.sendError(unfound.getStatusCode(), unfound.getReason(), log);
            return true;
        }
        byte[] bytes = ((org.talleto.resource.ResolvedResource) answer).getContent()
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
        response.setStatus(200);
        response.setContentType(contentType(resource.getRepoPath().getPath()));
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
        response.getOutputStream().flush();
        return true;
    }

    private void processVirtual(VirtualRepo virtual, InternalArtifactoryRequest request, ArtifactoryResponse response)
            throws IOException {
        String path = request.getRepoPath().getPath();
        RepoResource found = intercepted(virtual, new InternalRequestContext(request));
        if (found != null && !found.isFound()) {
            // an interceptor's answer that there is no such item
            sendUnfound(found, response);
            return;
        }
        LocalRepo storage = null;
        for (LocalRepo local : found != null ? java.util.Collections.<LocalRepo>emptySet() : virtual.getResolvedLocalRepos()) {
            RepoResource resource = local.getInfo(path);
            if (resource.isFound()) {
                found = resource;
                storage = local;
                break;
            }
        }
        if (found == null) {
            for (RemoteRepo remote : virtual.getResolvedRemoteRepos()) {
                InternalArtifactoryRequest memberRequest = new InternalArtifactoryRequest(
                        RepoPathFactory.create(remote.getKey(), path), request.isRedirectsEnabled());
                memberRequest.setAlternativeRemoteDownloadUrl(request.getAlternativeRemoteDownloadUrl());
                RepoResource resource = remote.getInfo(new DownloadRequestContext(memberRequest));
                if (resource.isFound()) {
                    found = resource;
                    storage = remote.getLocalCacheRepo();
                    break;
                }
            }
        }
        if (found == null) {
            response.sendError(404, "'" + path + "' not found in " + virtual.getKey(), log);
            return;
        }
        InternalRequestContext context = new InternalRequestContext(request);
        for (VirtualRepoInterceptor interceptor : ContextHelper.get().beansForType(VirtualRepoInterceptor.class).values()) {
            found = interceptor.onBeforeReturn(virtual, context, found);
        }
        if (!found.isFound()) {
            sendUnfound(found, response);
            return;
        }
        if (virtual.getKey().equals(found.getRepoPath().getRepoKey())) {
            storage = virtual.getStorage();
        } else if (blockedByXray(found.getRepoPath(), response)) {
            return;
        }
        String foundPath = found.getRepoPath().getPath();
        if (request.getZipResourcePath() != null) {
            sendZipEntry(request, found, storage, foundPath, response);
            return;
        }
        InputStream content = binaryOf(storage, foundPath, response);
        if (content == null) {
            return;
        }
        response.setStatus(200);
        response.setContentType(contentType(foundPath));
        org.talleto.storage.binstore.service.StoredBinary stored = storage.getStoredBinary(foundPath);
        response.setContentLength(stored.getSize());
        response.setLastModified(stored.getLastModified());
        setItemHeaders(storage, foundPath, response);
        try (InputStream in = content) {
            OutputStream out = response.getOutputStream();
            IOUtils.copy(in, out);
            out.flush();
        }
    }

    /**
     * The stored file's content from the binary store; null when the store does not have it (answered 404 with the
     * store's message).
     */
    private static InputStream binaryOf(LocalRepo storage, String path, ArtifactoryResponse response)
            throws IOException {
        try {
            return storage.getResourceStreamHandle(path).getInputStream();
        } catch (org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException e) {
            response.sendError(404, e.getMessage(), log);
            return null;
        }
    }

    /**
     * What the virtual repository saved itself at the path, when an interceptor says to serve it; else what an
     * interceptor answers instead of the members' item (found or not); else what the virtual repository saved itself
     * at the path (e.g. the signature of a Release it merged), when it has it; else null.
     */
    private RepoResource intercepted(VirtualRepo virtual, InternalRequestContext context) {
        java.util.Collection<VirtualRepoInterceptor> interceptors =
                ContextHelper.get().beansForType(VirtualRepoInterceptor.class).values();
        RepoResource cached = virtual.getInfoFromVirtualCache(context);
        for (VirtualRepoInterceptor interceptor : interceptors) {
            if (interceptor.shouldReturnCachedResource(virtual, context, cached)) {
                return cached;
            }
        }
        java.util.List<org.talleto.repo.RealRepo> members = new java.util.ArrayList<>(virtual.getResolvedLocalRepos());
        members.addAll(virtual.getResolvedRemoteRepos());
        for (VirtualRepoInterceptor interceptor : interceptors) {
            RepoResource resource = interceptor.interceptGetInfo(virtual, context, context.getRepoPath(), members);
            if (resource != null) {
                return resource;
            }
        }
        return cached.isFound() ? cached : null;
    }

    /**
     * The item's file name (X-Artifactory-Filename) and its sha1 as the ETag.
     */
    private static void setItemHeaders(LocalRepo storage, String path, ArtifactoryResponse response) throws IOException {
        response.setHeader("X-Artifactory-Filename", path.substring(path.lastIndexOf('/') + 1));
        response.setHeader("ETag", storage.getStoredBinary(path).getSha1());
    }

    /**
     * An interceptor's or a repository's answer that there is no such item: its status (404 when it gives none).
     */
    private static void sendUnfound(RepoResource resource, ArtifactoryResponse response) throws IOException {
        UnfoundRepoResource unfound = (UnfoundRepoResource) resource;
        response.sendError(unfound.getStatusCode() >= 400 ? unfound.getStatusCode() : 404, unfound.getReason(), log);
    }

    /**
     * The entry of the stored archive that the request names, found and read by the filtered-resources add-on
     * (addonByType): its answer when it finds none.
     */
    private void sendZipEntry(InternalArtifactoryRequest request, RepoResource archive, LocalRepo storage, String path,
            ArtifactoryResponse response) throws IOException {
        org.talleto.addon.filteredresources.FilteredResourcesAddon addon = ContextHelper.get()
                .beanForType(org.talleto.addon.AddonsManager.class)
                .addonByType(org.talleto.addon.filteredresources.FilteredResourcesAddon.class);
        RepoResource entry;
        try (InputStream in = binaryOf(storage, path, response)) {
            if (in == null) {
                return;
            }
            entry = addon.getZipResource(request, archive.getInfo(), in);
        }
        if (!entry.isFound()) {
            sendUnfound(entry, response);
            return;
        }
        org.talleto.fs.ZipEntryRepoResource zipEntry = (org.talleto.fs.ZipEntryRepoResource) entry;
        try (InputStream in = storage.getResourceStreamHandle(path).getInputStream();
             org.talleto.resource.ResourceStreamHandle handle = addon.getZipResourceHandle(zipEntry, in,
                     zipEntry.getZipEntryInfo().getChecksumsInfo())) {
            response.setStatus(200);
            response.setContentType(contentType(request.getZipResourcePath()));
            response.setContentLength(zipEntry.getSize());
            IOUtils.copy(handle.getInputStream(), response.getOutputStream());
        }
    }

    private static String contentType(String path) {
        String name = path.toLowerCase();
        if (name.endsWith(".json")) {
            return "application/json";
        } else if (name.endsWith(".zip")) {
            return "application/zip";
        } else if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
            return "application/x-gzip";
        } else if (name.endsWith(".txt") || name.endsWith(".md")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }
}
