/*
 * Serves PyPI requests for virtual repositories by merging the indexes of their member
 * repositories. Index lookups gather entries into one sorted set, using a new local index provider
 * for each resolved local repo and the shared remote index provider for each resolved remote repo.
 * Distribution lookups first use members flagged for priority resolution and fall back to the
 * others. Downloads go through the download service under the virtual key with a long-lived cache
 * header. Searches go through the virtual search helper, and uploads are handed to a local handler
 * for the default deployment repository.
 */
package org.talleto.addon.pypi.repo;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.pypi.repo.remote.PypiRemoteIndexProvider;
import org.talleto.addon.pypi.repomd.PypiArtifactoryService;
import org.talleto.addon.pypi.repomd.PypiPackageWorkContext;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.webapp.servlet.HttpArtifactoryResponse;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.indexer.PypiIndexEntry;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.jalrenor.repomd.pypi.indexer.local.PypiIndexProvider;
import org.jalrenor.repomd.pypi.indexer.local.PypiLocalIndexProvider;
import org.jalrenor.repomd.pypi.rest.PypiFormRequest;
import org.jalrenor.repomd.pypi.rest.PypiRequestContext;
import org.jalrenor.repomd.pypi.rest.handler.PypiLocalRepoHandler;
import org.jalrenor.repomd.pypi.rest.handler.PypiRepoHandler;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * On PyPI virtual repo requests
 * <p>
 * Generate index based on local, remote and remote cached repositories' indexes <br/> Proxy downloads to the repo the
 * artifact is actually should be downloaded <br/> Proxy search to remote repositories <br/> Upload is delegated to the
 * default deployment repository
 */
@Component
public class PypiVirtualRepoHandler implements PypiRepoHandler {

    private final static Logger log = LoggerFactory.getLogger(PypiVirtualRepoHandler.class);
    /**
     * 31536000 seconds is 365 × 86400, one year, and this value is set on every download response.
     */
    private static final String cacheControlValue = "public, max-age=31536000";
    private final InternalRepositoryService repositoryService;
    private final DownloadService downloadService;
    private final PypiRemoteIndexProvider remoteIndexProvider;
    private final PypiVirtualSearchHelper virtualSearchHelper;

    @Autowired
    public PypiVirtualRepoHandler(InternalRepositoryService repositoryService,
            DownloadService downloadService, PypiRemoteIndexProvider remoteIndexProvider,
            PypiVirtualSearchHelper virtualSearchHelper) {
        this.repositoryService = repositoryService;
        this.downloadService = downloadService;
        this.remoteIndexProvider = remoteIndexProvider;
        this.virtualSearchHelper = virtualSearchHelper;
    }

    @Override
    public Response getDistribution(Repo repo, String name, PypiRequestContext context) {
        // Passing true enables the priority-first lookup for distribution pages.
        PypiSimpleIndex index = getPypiIndex(repo.getId(), true, name);
        if (index == null) {
            // A 404 is returned when no Pypi member returned a non-null index for the name.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok().entity(index.toString()).build();
    }

    @Override
    public Response downloadPackage(Repo repo, String path, PypiRequestContext context) {
        // The `packages/` prefix handling matches the remote handler. The stripped path addresses
        // the virtual repo, and the full path is kept as the alternative remote URL.
        boolean inPackages = false;
        if (path.startsWith("packages/")) {
            path = path.substring("packages/".length());
            inPackages = true;
        }
        RepoPath pypiRepoPath = RepoPathFactory.create(repo.getId(), path);

        InternalArtifactoryRequest internalRequest =
                InternalRequestFactory.createInternalRequestEnableRedirect(pypiRepoPath);
        if (inPackages) {
            internalRequest.setAlternativeRemoteDownloadUrl("packages/" + path);
        }
        // Unlike the remote handler, the client's Cache-Control header is forwarded here as well.
        PypiRemoteRepoHandler.addHeadersToRequest(context, internalRequest, "If-None-Match", "If-Modified-Since",
                "Cache-Control");
        try {
            HttpArtifactoryResponse artifactoryResponse = new HttpArtifactoryResponse(context.httpResponse);
            // The header is set on the wrapper before processing, so it is on the response the
            // download writes into.
            artifactoryResponse.setHeader("Cache-Control", cacheControlValue);
            downloadService.process(internalRequest, artifactoryResponse);
        } catch (IOException e) {
            // An IOException is only logged, and the method returns null in either case because
            // the body goes straight to the servlet response.
            log.error(e.getMessage(), e);
        }

        return null;
    }

    @Override
    public Response register(Repo virtualRepository, PypiFormRequest pypiFormRequest, PypiRequestContext context) {
        // Register is a no-op that returns null.
        return null;
    }

    @Override
    public Response upload(Repo virtualRepo, PypiFormRequest pypiFormRequest, PypiRequestContext context) {
        VirtualRepoDescriptor virtualRepoDescriptor = repositoryService.virtualRepoDescriptorByKey(virtualRepo.getId());
        LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();
        // Without a default deployment repository the upload is rejected as a bad request.
        if (defaultDeploymentRepo == null) {
            log.warn("Uploading to a virtual PyPI repository is not supported");
            throw new BadRequestException("Uploading to a virtual PyPI repository is not supported");
        }
        Repo localRepo = createPypiRepo(defaultDeploymentRepo.getKey());

        // A new local handler performs the upload against a Repo built from the deployment repo's
        // key.
        return new PypiLocalRepoHandler().upload(localRepo, pypiFormRequest, context);
    }

    @Override
    public Response search(Repo repo, InputStream xmlSearch, PypiRequestContext context) {
        // An unscoped search is the scoped search with a null scope.
        return scopedSearch(null, repo, xmlSearch, context);
    }

    @Override
    public Response scopedSearch(String scope, Repo repo, InputStream xmlSearch, PypiRequestContext context) {
        Response response = null;
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repo.getId());
        // An unknown virtual key gives 404 before any remote search is attempted.
        if (virtualRepo == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        InputStream remoteResponseStream = virtualSearchHelper.searchRemoteServer(virtualRepo, xmlSearch, scope);
        if (remoteResponseStream != null) {
            // The helper's stream is handed to the Response as the entity, so it is read when the
            // response is written.
            response = Response.ok(remoteResponseStream, MediaType.TEXT_XML_TYPE).build();
        } else {
            // The response is assigned inside the try, before the writer is closed. A failing
            // close is therefore only logged and does not lose the response.
            try (Writer errorResponse = PypiSearchResponse.createErrorResponse()) {
                response = Response.ok(errorResponse.toString(), MediaType.TEXT_XML_TYPE).build();
            } catch (IOException e) {
                log.error("Failed to close stream", e);
            }
        }

        return response;
    }

    @Override
    public Response getRepoList(Repo repo, PypiRequestContext context, String scope) {
        String virtualRepoKey = repo.getId();
        // A blank scope returns the merged index without priority handling. A null result becomes
        // an empty index, so this branch always answers 200.
        if (StringUtils.isBlank(scope)) {
            PypiSimpleIndex index = getPypiIndex(virtualRepoKey, false);
            if (index == null) {
                index = new PypiSimpleIndex(Sets.newTreeSet());
            }
            return Response.ok().entity(index.toString()).build();
        }

        // For a scoped listing only the remote members are consulted, each asked for the scope as
        // its single path element. Local members contribute nothing.
        SortedSet<PypiIndexEntry> entries = Sets.newTreeSet();
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repo.getId());
        if (virtualRepo != null) {
            Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
            for (RemoteRepo remoteRepo : remoteRepos) {
                addEntriesFromRepo(entries, remoteRepo, remoteIndexProvider, new String[]{scope});
            }
        }

        return Response.ok().entity(new PypiSimpleIndex(entries).toString()).build();
    }

    @Nullable
    private PypiSimpleIndex getPypiIndex(String repoKey, boolean isRespectPriorityResolution, String... path) {
        // This is a two-pass lookup. If the priority-resolution members give a non-empty index it
        // is used. Otherwise the result of the non-priority pass is returned, even if that is
        // null. For example, a priority local repo holding no entries for the name falls through
        // to the other members.
        if (isRespectPriorityResolution) {
            PypiSimpleIndex indexResult = getPriorityResolutionPypiIndex(repoKey, true, path);
            if (indexResult != null && !indexResult.getEntries().isEmpty()) {
                return indexResult;
            }
            return getPriorityResolutionPypiIndex(repoKey, false, path);
        } else {
            return getPypiIndex(repoKey, path);
        }
    }

    @Nullable
    private PypiSimpleIndex getPriorityResolutionPypiIndex(String repoKey,
            boolean isPriorityResolutionEnable, String... path) {
        SortedSet<PypiIndexEntry> entries = Sets.newTreeSet();
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
        // This becomes true when any provider returned a non-null index, even an empty one. An
        // empty merged index is therefore distinct from null.
        boolean isIndexFound = false;
        if (virtualRepo != null) {
            // Keeps only members whose priority flag equals the requested one, so the two passes
            // see disjoint sets of members.
            Set<LocalRepo> localRepos = virtualRepo.getResolvedLocalRepos().stream()
                    .filter(repo -> repo.isPriorityResolution() == isPriorityResolutionEnable)
                    .collect(Collectors.toSet());
            for (LocalRepo repo : localRepos) {
                // Local members are read before remote ones. Entries from all members go into one
                // TreeSet, so entries that compare equal appear once.
                if (addEntriesFromRepo(entries, repo, new PypiLocalIndexProvider(), path)) {
                    isIndexFound = true;
                }
            }
            Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos().stream()
                    .filter(remoteRepo -> remoteRepo.isPriorityResolution() == isPriorityResolutionEnable)
                    .collect(Collectors.toSet());
            for (RemoteRepo repo : remoteRepos) {
                if (addEntriesFromRepo(entries, repo, remoteIndexProvider, path)) {
                    isIndexFound = true;
                }
            }
        }
        if (isIndexFound) {
            return new PypiSimpleIndex(entries);
        }
        return null;
    }

    @Nullable
    private PypiSimpleIndex getPypiIndex(String repoKey, String... path) {
        // Same merge as the priority lookup, but over all resolved members without filtering.
        SortedSet<PypiIndexEntry> entries = Sets.newTreeSet();
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
        boolean indexFound = false;
        if (virtualRepo != null) {
            Set<LocalRepo> localRepos = virtualRepo.getResolvedLocalRepos();
            for (LocalRepo repo : localRepos) {
                if (addEntriesFromRepo(entries, repo, new PypiLocalIndexProvider(), path)) {
                    indexFound = true;
                }
            }
            Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
            for (RemoteRepo repo : remoteRepos) {
                if (addEntriesFromRepo(entries, repo, remoteIndexProvider, path)) {
                    indexFound = true;
                }
            }
        }
        if (indexFound) {
            return new PypiSimpleIndex(entries);
        }
        return null;
    }

    private boolean addEntriesFromRepo(SortedSet<PypiIndexEntry> entries, RealRepo repo, PypiIndexProvider provider,
            String[] path) {
        boolean result = false;
        // Members of another type are skipped and count as having no index.
        if (repo.getDescriptor().getType().equals(RepoType.Pypi)) {
            Repo pypiRepo = createPypiRepo(repo.getKey());
            org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex index = provider.get(pypiRepo, path);
            if (index != null && !index.getEntries().isEmpty()) {
                entries.addAll(index.getEntries());
            }
            // The return value tells whether an index existed, not whether it had entries. An
            // empty index still yields true.
            result = index != null;
        }
        return result;
    }

    /**
     * Builds a PyPI Repo for a key, with its work context rooted at the repository root path.
     */
    private Repo createPypiRepo(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        PypiPackageWorkContext pypiPackageWorkContext = new PypiPackageWorkContext(repoPath);
        return new PypiArtifactoryService(pypiPackageWorkContext, repoKey);
    }
}
