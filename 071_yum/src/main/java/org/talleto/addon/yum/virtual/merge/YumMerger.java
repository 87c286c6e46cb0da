/*
 * Base for the index mergers. It holds the source index paths and the repository service, and
 * opens each index as a decoded stream. getIndexInputStream finds the repository that holds the
 * index, gets a stream handle for the resource, and chooses decoding by path suffix. Suffixes .xml
 * and .yaml are read as they are, .xml.gz and .yaml.gz go through gzip, and anything else goes
 * through SmarchiveInputStream.realize.
 */
package org.talleto.addon.yum.virtual.merge;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.talleto.addon.yum.util.YumUtils;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.fs.RepoResource;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.jalrenor.repomd.util.smarchive.SmarchiveInputStream;

public abstract class YumMerger {

    protected final List<RepoPath> indexes;
    protected final InternalRepositoryService repoService;

    YumMerger(List<RepoPath> indexes, InternalRepositoryService repoService) {
        this.indexes = indexes;
        this.repoService = repoService;
    }

    abstract public InputStream merge();

    InputStream getIndexInputStream(RepoPath indexPath) throws IOException, RepoRejectException,
            NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        String path = indexPath.getPath();
        ResourceStreamHandle handle = getResourceHandleFromContainingRepo(indexPath);
        InputStream stream;
        try {
            // For example, repodata/x-primary.xml.gz fails the first test and is gunzipped, while
            // a path ending in .bz2 reaches the last branch.
            if (path.endsWith(".xml") || path.endsWith(".yaml")) {
                stream = handle.getInputStream();
            } else if (path.endsWith(".xml.gz") || path.endsWith(".yaml.gz")) {
                stream = new GZIPInputStream(handle.getInputStream());
            } else {
                stream = SmarchiveInputStream.realize(handle.getInputStream());
            }
        } catch (Exception e) {
            // The handle is closed here only when opening or wrapping its stream fails; on success
            // it is left open, and only the returned stream reaches the caller.
            handle.close();
            throw e;
        }
        return stream;
    }

    /**
     * An unknown repository key gives an IllegalArgumentException; a resource that is null or not
     * found gives an IllegalStateException.
     */
    private ResourceStreamHandle getResourceHandleFromContainingRepo(RepoPath indexPath) throws IOException, RepoRejectException {
        Repo containingRepo = repoService.repositoryByKey(indexPath.getRepoKey());
        if (containingRepo == null) {
            throw new IllegalArgumentException("Repo " + indexPath.getRepoKey() +
                    " doesn't exists, can't read from it.");
        }
        // The same request context is used both to look up the resource info and to open its
        // stream handle.
        DownloadRequestContext requestContext = YumUtils.getRequestContextForIndex(indexPath);
        RepoResource resource = containingRepo.getInfo(requestContext);
        if (resource != null && resource.isFound()) {
            return repoService.getResourceStreamHandle(requestContext, containingRepo, resource);
        } else {
            throw new IllegalStateException("Can't retrieve file in path " + indexPath.getPath() +
                    " from repo " + indexPath.getRepoKey());
        }
    }

}
