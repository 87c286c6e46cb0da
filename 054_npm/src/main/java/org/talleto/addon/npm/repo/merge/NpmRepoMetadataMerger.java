/*
 * Builds a single NpmRepoMetadata for a virtual repository by folding in each member real
 * repository's metadata, with one call to merge per repository. Local repositories are read from
 * their stored metadata file, remote ones through the remote handler's search response, and
 * blacked-out ones contribute nothing. The first non-null metadata becomes the shared
 * mergedMetadata object, and later repositories are merged into its map in place. When a package
 * exists in both, the strategy from latestVersionStrategyProvider decides whether the incoming
 * repository's descriptive fields and versions replace the current ones.
 */
package org.talleto.addon.npm.repo.merge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.npm.repo.NpmRemoteRepoHandler;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.common.ConstantValues;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RealRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.model.NpmRepoMetadata;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles merging of the NpmRepoMetadata of the real repositories.
 */
public class NpmRepoMetadataMerger extends NpmMetadataMerger<NpmRepoMetadata> {
    private static final Logger log = LoggerFactory.getLogger(NpmRepoMetadataMerger.class);
    private NpmRemoteRepoHandler npmRemoteRepoHandler;

    public NpmRepoMetadataMerger(InternalRepositoryService repoService, String virtualRepoKey,
                                 NpmRemoteRepoHandler npmRemoteRepoHandler, NpmWorkContext context) {
        super(repoService, virtualRepoKey, ConstantValues.npmTagLatestByPublish.getBoolean());
        this.npmRemoteRepoHandler = npmRemoteRepoHandler;
    }

    @Override
    protected boolean merge(RealRepo realRepo) {
        NpmRepoMetadata npmRepoMetadata = getNpmRepoMetadata(realRepo);
        mergeNpmRepoMetadata(npmRepoMetadata);

        // Always reports success, even when the repository gave no metadata and nothing was
        // merged.
        return true;
    }

    private NpmRepoMetadata getNpmRepoMetadata(RealRepo repo) {
        if (repo.isBlackedOut()) {
            // ignore paths from a blacked out repo
            return null;
        }

        if (repo.isLocal()) {
            return getLocalNpmRepoMetadata(repo);
        }

        return getRemoteNpmRepoMetadata(repo);
    }

    private NpmRepoMetadata getLocalNpmRepoMetadata(Repo repo) {
        ResourceStreamHandle handle = null;
        try {
            String path = NpmUtils.getRepoMetadataPath();  // Path of the repository metadata file
            RepoPath repoPath = RepoPathFactory.create(repo.getKey(), path);
            // A missing metadata file is not an error; the repository simply contributes nothing.
            if (!repoService.exists(repoPath)) {
                return null;
            }
            InternalArtifactoryRequest internalArtifactoryRequest =
                    new InternalArtifactoryRequest(repoPath);

            internalArtifactoryRequest.setAlternativeRemoteDownloadUrl(path);
            DownloadRequestContext downloadRequestContext =
                    new DownloadRequestContext(internalArtifactoryRequest);

            RepoResource res = repo.getInfo(downloadRequestContext);
            handle = repoService.getResourceStreamHandle(downloadRequestContext, repo, res);
            InputStream metadataInputStream = handle.getInputStream();

            // Deserializes straight from the stream; the finally block closes the handle on every
            // path, whether reading succeeds or fails.
            return JacksonReader.streamAsClass(metadataInputStream, NpmRepoMetadata.class);
        } catch (IOException | RepoRejectException e) {
            // Read and reject failures are logged and swallowed, so one broken repository yields
            // null and the merge goes on.
            log.error("Metadata retrieval failed on repo '{}': {}", repo, e.getMessage());
        } finally {
            IOUtils.closeQuietly(handle);  // Closes the metadata file stream handler
        }
        return null;
    }

    private NpmRepoMetadata getRemoteNpmRepoMetadata(Repo repo) {
        try {
            // Calls the remote handler's search with 0L and nulls, and reuses whatever Response it
            // builds as the metadata source.
            Response response = npmRemoteRepoHandler.search(
                    createNpmRepo(repo.getKey(), null), 0L, null);
            if (!responseNotEmpty(response)) {
                return null;
            }

            Object entity = response.getEntity();
            // Only a StreamingOutput body can be read here; any other entity type yields null.
            if (!(entity instanceof StreamingOutput)) {
                return null;
            }

            final StreamingOutput streamingOutput = (StreamingOutput) entity;
            // OutputToInputStream turns the push-style StreamingOutput.write into an input stream
            // that JacksonReader can pull from, so the body is parsed as it is produced.
            return JacksonReader.streamAsClass(new OutputToInputStream() {
                @Override
                protected void write(OutputStream sink) throws IOException {
                    streamingOutput.write(sink);
                }
            }, NpmRepoMetadata.class);
        } catch (IOException e) {
            log.error("Metadata retrieval failed on repo '{}': {}", repo, e.getMessage());
        }

        return null;
    }

    /**
     * Treats a null response, a null entity, or any status other than 200, such as a 404, as
     * empty.
     */
    private boolean responseNotEmpty(Response response) {
        if (response == null ||
                response.getEntity() == null ||
                response.getStatus() != Response.Status.OK.getStatusCode()) {
            return false;
        }

        return true;
    }

    private void mergeNpmRepoMetadata(NpmRepoMetadata metadata) {
        // The first non-null metadata is adopted as the merged object itself rather than copied,
        // so its map is the one later mutated; a null result leaves mergedMetadata null for the
        // next call.
        if (mergedMetadata == null) {
            // We merge the metadata into the first map
            mergedMetadata = metadata;

        } else if (metadata != null) {
            Map<String, NpmPackageMetadata> mergedMap = mergedMetadata.getMap();
            for (Map.Entry<String, NpmPackageMetadata> entry : metadata.getMap().entrySet()) {
                NpmPackageMetadata virtualPackage = mergedMap.get(entry.getKey());
                NpmPackageMetadata packageToMerge = entry.getValue();
                // Packages present in both first have their general fields merged; the
                // latest-version check follows and is skipped if either latest tag is blank.
                if (virtualPackage != null) {
                    mergeGeneralPackageMetadataFields(virtualPackage, packageToMerge);
                    String currentLatestVersion = packageToMerge.versions.latest;
                    String globalLatestVersion = virtualPackage.versions.latest;
                    if (StringUtils.isNotBlank(currentLatestVersion) &&
                            StringUtils.isNotBlank(globalLatestVersion)) {
                        // Each latest version's time entry is looked up by its version string,
                        // e.g. key "1.2.0" in the time map, and is null if that key is absent.
                        String currentLatestModifiedDate = (String) packageToMerge.time
                                .getMap().get(currentLatestVersion);
                        String globalLatestModifiedDate = (String) virtualPackage.time
                                .getMap().get(globalLatestVersion);
                        // A false result on a tie keeps the package from the repository merged
                        // earlier, so member order decides ties.
                        if (latestVersionStrategyProvider.get().isLatestByStrategy(
                                currentLatestVersion,
                                globalLatestVersion,
                                currentLatestModifiedDate,
                                globalLatestModifiedDate)) {
                            mergeGeneralFieldsFromLatestVersion(virtualPackage, packageToMerge);
                        }
                    }
                } else {
                    // Just add it to the merged metadata
                    mergedMap.put(entry.getKey(), packageToMerge);
                }
            }
        }
    }

    /**
     * Assigns references rather than deep copies, so the virtual package then shares these objects
     * with the incoming package; name and time are not among the copied fields.
     */
    private void mergeGeneralFieldsFromLatestVersion(NpmPackageMetadata virtualPackage,
                                                     NpmPackageMetadata latestVersion) {
        virtualPackage.versions = latestVersion.versions;
        virtualPackage.author = latestVersion.author;
        virtualPackage.bugs = latestVersion.bugs;
        virtualPackage.contributors = latestVersion.contributors;
        virtualPackage.description = latestVersion.description;
        virtualPackage.homepage = latestVersion.homepage;
        virtualPackage.keywords = latestVersion.keywords;
        virtualPackage.maintainers = latestVersion.maintainers;
        virtualPackage.repository = latestVersion.repository;
        virtualPackage.license = latestVersion.license;
    }
}
