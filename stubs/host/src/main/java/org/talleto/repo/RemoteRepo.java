// Stand-in for the server core: a remote repository, fetching items from its URL into its cache.
package org.talleto.repo;

import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.request.DownloadRequestContext;

public interface RemoteRepo extends RealRepo<RemoteRepoDescriptor> {

    @Override
    String getKey();

    String getUrl();

    @Override
    RemoteRepoDescriptor getDescriptor();

    LocalCacheRepo getLocalCacheRepo();

    /**
     * Whether what is fetched is kept in the cache (always, here).
     */
    default boolean isStoreArtifactsLocally() {
        return true;
    }

    /**
     * Whether the repository fetches nothing from its URL.
     */
    default boolean isOffline() {
        return getDescriptor().isOffline();
    }

    /**
     * The item of the request: from the cache while it is fresh, else fetched from the remote and cached.
     */
    @Override
    RepoResource getInfo(DownloadRequestContext context);

    /**
     * Drops the path (and, if asked, everything under it) from the cache.
     */
    void removeFromCaches(String path, boolean removeSubItems);

    /**
     * Fetches the path from the remote URL (not through the cache).
     */
    org.talleto.resource.ResourceStreamHandle downloadResource(String relPath) throws java.io.IOException;

    /**
     * Fetches the path from the remote URL if it changed since it was cached (unless forced); an unchanged path
     * gives a NullResourceStreamHandle.
     */
    org.talleto.resource.ResourceStreamHandle conditionalRetrieveResource(String relPath, boolean forceRemoteDownload)
            throws java.io.IOException;

    /**
     * The stream of a resource this repository found (from its cache).
     */
    @Override
    default org.talleto.resource.ResourceStreamHandle getResourceStreamHandle(DownloadRequestContext context,
            RepoResource resource) throws java.io.IOException, org.talleto.api.repo.exception.RepoRejectException {
        return getLocalCacheRepo().getResourceStreamHandle(resource.getRepoPath().getPath());
    }

    default boolean isListRemoteFolderItems() {
        return getDescriptor().isListRemoteFolderItems();
    }

    /**
     * The entries of the remote server's listing of the folder (links of its HTML page; folders end with "/").
     */
    default java.util.List<org.talleto.repo.remote.browse.RemoteItem> listRemoteResources(String path) {
        String folderUrl = org.jalrenor.client.util.PathUtils.addTrailingSlash(getUrl())
                + org.jalrenor.client.util.PathUtils.addTrailingSlash(path);
        java.util.List<org.talleto.repo.remote.browse.RemoteItem> items = new java.util.ArrayList<>();
        try (java.io.InputStream in = new java.net.URL(folderUrl).openStream()) {
            String page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"?#]+)\"").matcher(page);
            while (link.find()) {
                String href = link.group(1);
                if (!href.startsWith("..") && !href.startsWith("/") && !href.contains("://")) {
                    items.add(new org.talleto.repo.remote.browse.RemoteItem(folderUrl + href, href.endsWith("/")));
                }
            }
        } catch (java.io.IOException e) {
            // no listing
        }
        return items;
    }
}
