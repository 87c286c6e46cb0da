/*
 * Serves Puppet module and release metadata, and module file downloads, from a repository by
 * reading JSON index files stored in it. Per-module requests read a releases index at a path built
 * from the module name, and root requests read one repository-wide index. Both kinds are parsed
 * with the shared object mapper, converted to modules or releases, and paged through
 * PaginationUtils. Every metadata method that reads storage calls setSystem on the repository's
 * work context first and unsetSystem in a finally block, so the two calls stay paired on every
 * exit. Reading a module's index may also queue an asynchronous reindex when that index file is
 * older than the reindex period.
 */
package org.jalrenor.repomd.puppet.rest.handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.puppet.PuppetWorkContext;
import org.jalrenor.repomd.puppet.model.IndexedRelease;
import org.jalrenor.repomd.puppet.model.Module;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.ReleaseIndex;
import org.jalrenor.repomd.puppet.model.Releases;
import org.jalrenor.repomd.puppet.model.ReleasesToModules;
import org.jalrenor.repomd.puppet.model.RepoIndex;
import org.jalrenor.repomd.puppet.rest.ErrorResponseModel;
import org.jalrenor.repomd.puppet.rest.PuppetRequestContext;
import org.jalrenor.repomd.puppet.util.PaginationUtils;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for a repository whose content is read directly from its own storage. It holds the
 * repository and the request context; the request context is used only to pass request headers
 * into downloads.
 */
public class PuppetLocalRepoHandler extends AbstractPuppetRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(PuppetLocalRepoHandler.class);

    private final Repo<PuppetWorkContext> repo;
    private final PuppetRequestContext requestContext;

    public PuppetLocalRepoHandler(@Nonnull Repo<PuppetWorkContext> repo, @Nonnull PuppetRequestContext requestContext) {
        this.repo = Objects.requireNonNull(repo, "repo is required");
        this.requestContext = requestContext;
    }

    @Override
    public Response getModules(String name, String moduleGroups, int limit, int offset) {
        log.debug("Handling package metadata request for package '{}' (module_groups={}, limit={}, offset={})", name,
                moduleGroups, limit, offset);
        PuppetWorkContext workContext = repo.getWorkContext();
        InputStream stream = null;
        Modules modules = new Modules();
        // Storage access below runs in system mode, and the finally block clears that mode even on
        // the early return.
        workContext.setSystem();
        try {
            String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);
            Artifact artifact = repo.artifact(releasesIndexPath);
            if (artifact == null) {
                Modules modulesResult = PaginationUtils.generateModulesResult(modules, name, moduleGroups, limit, offset);
                return Response.ok(modulesResult, MediaType.APPLICATION_JSON_TYPE).build();
            }
            // The staleness check runs before the read, so a stale index queues a reindex while
            // this request is still served from the current file.
            updateIndexForDownloadStats(repo, workContext, artifact, name);
            stream = repo.read(releasesIndexPath);
            modules = convertStreamToModules(stream, name);
            Modules modulesResult = PaginationUtils.generateModulesResult(modules, name, moduleGroups, limit, offset);
            return Response.ok(modulesResult, MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            String msg = "No results found for '" + name + "'.";
            log.error(msg, e);
            ErrorResponseModel errorModel = new ErrorResponseModel(msg);
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).entity(errorModel).build();

        } finally {
            workContext.unsetSystem();
            // The stream is still null when the artifact was missing, and closeQuietly ignores a
            // null argument.
            IOUtils.closeQuietly(stream);
        }
    }

    @Override
    public Response getRootModules(String moduleGroups, int limit, int offset) {
        log.debug("Handling package metadata request for all modules (module_groups={}, limit={}, offset={})",moduleGroups, limit, offset);
        PuppetWorkContext workContext = repo.getWorkContext();
        Modules modules = new Modules();
        int size = 0;
        InputStream stream = null;
        workContext.setSystem();
        try {
            String repoIndexPath = PuppetUtils.getRepoMetadataPath();
            Artifact artifact = repo.artifact(repoIndexPath);
            if (artifact != null) {
                stream = repo.read(repoIndexPath);
                RepoIndex repoIndex = getObjectMapper().readValue(stream, RepoIndex.class);
                ArrayList<ReleaseIndex> releaseIndex = repoIndex.getReleases();
                modules = PuppetUtils.getAllModules(releaseIndex);
                // The count is captured before setResults replaces the list with a single page,
                // because after that the list no longer reflects the total.
                size = modules.getResults().size();
                ArrayList<Module> paginatedModules = PaginationUtils.getPaginatedModules(modules, limit, size, offset);
                modules.setResults(paginatedModules);
            }
        } catch (IOException e) {
            log.error("Unable to get puppet metadata for module : {}", e.getMessage());
            log.debug("Unable to get puppet metadata for module ", e);
            size = 0;
        } finally {
            workContext.unsetSystem();
            IOUtils.closeQuietly(stream);
        }
        Modules modulesResult = PaginationUtils.generateRootModulesResult(modules, moduleGroups, limit, offset, size);
        return Response.ok(modulesResult, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response getModule(String name) {
        log.debug("Handling package metadata request for package '{}'", name);
        PuppetWorkContext workContext = repo.getWorkContext();
        workContext.setSystem();
        String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);
        InputStream stream = null;
        try {
            Artifact artifact = repo.artifact(releasesIndexPath);
            if (artifact != null) {
                updateIndexForDownloadStats(repo, workContext, artifact, name);
            }
            // Existence is checked separately from the artifact lookup above, so a missing
            // artifact only skips the reindex check.
            if (repo.exists(releasesIndexPath)) {
                stream = repo.read(releasesIndexPath);
                Modules modules = convertStreamToModules(stream, name);
                if (!modules.getResults().isEmpty()) {
                    return Response.ok(modules.getResults().get(0), MediaType.APPLICATION_JSON_TYPE).build();
                }
            }
            String msg = "404 Not found";
            log.error("Unable to get puppet metadata for module '{}'", name);
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("{\"errors\": [\"" + msg + "\"] }").build();
        } catch (Exception e) {
            String msg = "No results found for '" + name + "'.";
            log.error(msg, e);
            ErrorResponseModel errorModel = new ErrorResponseModel(msg);
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).entity(errorModel).build();
        } finally {
            IOUtils.closeQuietly(stream);
            workContext.unsetSystem();
        }
    }

    @Override
    public Response getReleases(String name, String moduleGroups, int limit, int offset) {
        log.debug("Handling package metadata request for package '{}' (module_groups={}, limit={}, offset={})",name,moduleGroups,limit,offset);
        PuppetWorkContext workContext = repo.getWorkContext();
        Releases releasesResult = new Releases();
        int numOfAllFoundResults = 0;
        workContext.setSystem();
        try {
            String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);
            if (repo.exists(releasesIndexPath)) {
                // Try-with-resources closes the stream, so no finally close is needed here.
                try (InputStream stream = repo.read(releasesIndexPath)) {
                    ReleaseIndex releaseIndex = getObjectMapper().readValue(stream, ReleaseIndex.class);
                    List<Release> releasesList = releaseIndex.getReleases().stream()
                            .map(IndexedRelease::toRelease)
                            .collect(Collectors.toList());
                    numOfAllFoundResults = releasesList.size();
                    ArrayList<Release> paginatedReleases = PaginationUtils.getPaginatedReleases(releasesList, limit, releasesList.size(), offset);
                    releasesResult.setResults(paginatedReleases);
                } catch (IOException e) {
                    log.error("Unable to get puppet releases metadata for module '{}': {}", name, e.getMessage());
                    log.debug("Unable to get puppet releases metadata for module '{}'", name, e);
                    numOfAllFoundResults = 0;
                }
            }
        } finally {
            workContext.unsetSystem();
        }
        releasesResult = PaginationUtils.generateReleasesResult(releasesResult,name,moduleGroups,limit,offset,numOfAllFoundResults);
        return Response.ok(releasesResult, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response getRootReleases(String moduleGroups, int limit, int offset) {
        log.debug("Handling package metadata request for all releases (module_groups={}, limit={}, offset={})",moduleGroups,limit,offset);

        PuppetWorkContext workContext = repo.getWorkContext();
        Releases releasesResult = new Releases();
        int allPackagesSize = 0;
        String repoIndexPath = PuppetUtils.getRepoMetadataPath();
        workContext.setSystem();
        try {
            if (repo.exists(repoIndexPath)) {
                    try (InputStream stream = repo.read(repoIndexPath)) {
                        RepoIndex repoIndex = getObjectMapper().readValue(stream, RepoIndex.class);
                        ArrayList<ReleaseIndex> releaseIndex = repoIndex.getReleases();
                        List<Release> releasesList = PuppetUtils.getAllReleases(releaseIndex);
                        allPackagesSize = releasesList.size();
                        ArrayList<Release> paginatedReleases = PaginationUtils.getPaginatedReleases(releasesList, limit, allPackagesSize, offset);
                        releasesResult.setResults(paginatedReleases);
                    } catch (IOException e) {
                        log.error("Unable to get puppet releases metadata for module {}", e.getMessage());
                        log.debug("Unable to get puppet releases metadata for module ", e);
                    }
            }
        } catch (Exception e) {
            log.error("Unable to get puppet metadata for module : {}", e.getMessage());
            log.debug("Unable to get puppet metadata for module ", e);
        }
        finally {
            workContext.unsetSystem();
        }
        Releases releases = PaginationUtils.generateRootReleasesResult(releasesResult, moduleGroups, limit, offset, allPackagesSize);
        return Response.ok(releases, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response getRelease(String releaseName) {
        String name = PuppetUtils.getReleaseName(releaseName);
        String version = PuppetUtils.getReleaseVersion(releaseName);
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version)) {
            log.debug("Handling package metadata request for package '{}' with version '{}'", name, version);
            String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);
            PuppetWorkContext workContext =  repo.getWorkContext();
            workContext.setSystem();
            try {
                if (repo.exists(releasesIndexPath)) {
                    try (InputStream stream = repo.read(releasesIndexPath)) {
                        ReleaseIndex releaseIndex = getObjectMapper().readValue(stream, ReleaseIndex.class);
                        for (IndexedRelease currentIndex : releaseIndex.getReleases()) {
                            if (version.equals(currentIndex.getVersion())) {
                                return Response.ok(currentIndex.toRelease(), MediaType.APPLICATION_JSON_TYPE).build();
                            }
                        }
                    } catch (IOException e) {
                        log.error("Unable to get puppet releases metadata for module '{}': {}", name, e.getMessage());
                        log.debug("Unable to get puppet releases metadata for module '{}'", name, e);
                    }
                }
            }
            finally {
                // This runs on every exit from the try, including the early return of a match.
                repo.getWorkContext().unsetSystem();
            }
        }
        String msg = "'" + releaseName + "'is not a valid release slug";
        log.error(" '{}' is not a valid release slug", releaseName);
        // The message is Java-escaped before it is spliced into the hand-built JSON string, so a
        // quote in the slug is written with a backslash instead of closing the string.
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity("{\"errors\": [\"" + StringEscapeUtils.escapeJava(msg) + "\"] }").build();
    }

    @Override
    public Response download(String filename) {
        log.debug("Handling download tarball request for '{}' ", filename);
        try {
            Artifact artifact = findPuppetFile(filename);
            return download(artifact);
        } catch (PuppetNotFoundException e) {
            return e.getResponse();
        } catch (PuppetForbiddenException e) {
            return e.getResponse();
        }
    }

    /**
     * Queues an asynchronous reindex when the index artifact's last-modified time is older than
     * the work context's reindex period, which defaults to 30000 ms when unset. For example, with
     * the default period and a file modified 45000 ms ago, 45000 > 30000, so a reindex is
     * triggered; at 10000 ms ago it is not.
     */
    private void updateIndexForDownloadStats(Repo<PuppetWorkContext> repo, PuppetWorkContext workContext, Artifact artifact, String name) {
        long reindexPeriod = Optional.ofNullable(workContext.getReindexPeriod()).orElse(30 * 1000L);
        if (artifact.getLastModified() < System.currentTimeMillis() - reindexPeriod) {
            log.debug("Triggering reindex for module '{}'", name);
            workContext.triggerAsyncIndexCalc(name, repo.getId());
        }
    }

    /**
     * Parses a releases index and converts it to modules. An IOException is logged and yields an
     * empty Modules, so callers see no results instead of an exception. The stream is closed here
     * whether or not parsing succeeds.
     */
    private Modules convertStreamToModules(InputStream stream, String name) {
        Modules modules = new Modules();
        try {
            ReleasesToModules releasesToModules = new ReleasesToModules();
            ReleaseIndex releaseIndex = getObjectMapper().readValue(stream, ReleaseIndex.class);
            modules = releasesToModules.convert(releaseIndex);
        } catch (IOException e) {
            log.error("Unable to get puppet metadata for module '{}': {}", name, e.getMessage());
            log.debug("Unable to get puppet metadata for module '{}'", name, e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
        return modules;
    }

    /**
     * Builds a download context from the artifact path and the current request's HTTP headers,
     * adds one fixed header entry, and lets the repository produce the response.
     */
    public Response download(@Nonnull Artifact artifact) {
        return repo.download(new DownloadContext(artifact.getPath(), requestContext.getHttpHeaders()).header("artifactory.disableRedirect", "false"));
    }

    @Nonnull
    public Artifact findPuppetFile(String filename) throws PuppetNotFoundException, PuppetForbiddenException {
        log.debug("Searching for local puppet file '{}' ", filename);
        Iterable<Artifact> artifacts = repo.findArtifacts("", filename);
        // A null result and an empty result are treated the same.
        if (artifacts == null || !artifacts.iterator().hasNext()) {
            throw new PuppetNotFoundException(filename);
        }
        return StreamSupport.stream(artifacts.spliterator(), false)
                .filter(artifact -> repo.canRead(artifact.getPath()))
                .findFirst()
                .orElseThrow(() -> new PuppetForbiddenException(filename));
    }
}
