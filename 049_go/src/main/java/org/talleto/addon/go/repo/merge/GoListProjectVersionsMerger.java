/*
 * Builds the merged version list of a Go module across the Go members of a virtual repository.
 * merge asks each member for its version list, and mergeGoPackageVersions parses the
 * newline-separated body into the shared sorted map from version to timestamp, keeping the first
 * timestamp seen for each version. getAggregatedResults runs the inherited local-then-remote
 * traversal and turns the map into GoVersion objects. The isRepoMissingArtifacts flag starts true
 * and is cleared as soon as any member returns a non-null body.
 */
package org.talleto.addon.go.repo.merge;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.talleto.addon.go.repo.remote.GoRemoteRepoHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RealRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.exception.RestException;
import org.jalrenor.repomd.go.model.GoVersion;
import org.jalrenor.repomd.go.rest.GoRequestContext;
import org.jalrenor.repomd.go.rest.handler.GoLocalRepoHandler;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoListProjectVersionsMerger extends GoMetadataMerger<Map<String, String>> {

    private static final Logger log = LoggerFactory.getLogger(GoListProjectVersionsMerger.class);

    private String packageName;
    private GoRequestContext context;
    private GoRemoteRepoHandler goRemoteRepoHandler;
    private boolean isRepoMissingArtifacts;

    public GoListProjectVersionsMerger(InternalRepositoryService repoService, PropertiesService propertiesService, String virtualRepoKey,
                                       GoRemoteRepoHandler goRemoteRepoHandler, String projectName, GoRequestContext goRequestContext) {
        super(repoService, propertiesService, virtualRepoKey);
        this.context = goRequestContext;
        this.packageName = projectName;
        this.goRemoteRepoHandler = goRemoteRepoHandler;
        this.mergedMetadata = Maps.newTreeMap();
        // Stays true until some member returns a non-null version body, and is never set back to
        // true by merge.
        this.isRepoMissingArtifacts = true;
    }

    @Override
    protected Response merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        try {
            Response response = getResponsePerType(realRepo, realRepoKey);
            String packageVersions = GoUtils.getPackageVersions(response);
            if (packageVersions != null) {
                setRepoMissingArtifacts(false);
                mergeGoPackageVersions(packageVersions);
                return Response.status(Response.Status.OK).build();
            }
        } catch (RestException e) {
            if (e.getStatusCode() == 403) {
                return Response.status(403).build();
            }
            log.debug("Unable to get response for {}: ", realRepoKey, e);
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    protected void mergeGoPackageVersions(String packageVersions) {

        // When the latest-version support flag is on, lines whose version is not a plain semantic
        // version tag are dropped. When it is off, every line with one or two fields is kept.
        boolean supportLatest = ConstantValues.goLatestVersionSupport.getBoolean();
        log.trace("Adding all versions from repo in case merged metadata doesn't have them already");
        // The versions are separated by new lines, so iterate over each version as a single string
        String[] lines = packageVersions.split("\\r?\\n");

        // A body made only of line breaks splits into no lines and returns here. An empty body
        // instead yields one empty line, which is stored as an empty version when the flag is off.
        if (lines.length == 0) {
            log.debug("Response is empty, skipping");
            return;
        }

        Arrays.stream(lines)
                .map(line -> line.split(" ")) // Split each version string by space
                .filter(array -> array.length == 2 || array.length == 1) // There should be either 2 items or 1 item
                .forEach(pair -> {
                    // Investigate each parsed version string.
                    String version = pair[0];
                    // Not every entry contains a timestamp.
                    String timestamp = "";
                    if (pair.length == 2) {
                        timestamp = pair[1];
                    }
                    // For example, v1.2.3, v1.2.3-beta.1 and v2.0.0+incompatible pass. v1.2 is
                    // dropped, and so is v1.2.3-rc-1, because the part after the first hyphen may
                    // not contain another hyphen.
                    if (supportLatest && (!version.matches("^v\\d+\\.\\d+\\.\\d+((-[^-]+)|(\\+incompatible))?$"))) {
                        return;
                    }
                    log.trace("Adding version {} with timestamp {}", version, timestamp);
                    // putIfAbsent keeps the timestamp from the first member that lists a version.
                    // Local members are visited before remote ones, so a local timestamp wins over
                    // a remote one.
                    mergedMetadata.putIfAbsent(version, timestamp);
                });
    }

    public boolean isRepoMissingArtifacts() {
        return isRepoMissingArtifacts;
    }

    public void setRepoMissingArtifacts(boolean repoMissingArtifacts) {
        isRepoMissingArtifacts = repoMissingArtifacts;
    }

    private Response getResponsePerType(RealRepo realRepo, String realRepoKey) {
        Response response = null;
        // A blacked-out member is not queried, and the null response is passed on to
        // GoUtils.getPackageVersions.
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                log.debug("{} is a local repository, fetching metadata via local go handler", realRepoKey);
                GoLocalRepoHandler goLocalRepoHandler = new GoLocalRepoHandler();
                response = goLocalRepoHandler.listProjectVersions(createGoRepo(realRepoKey, context.httpRequest), packageName, context);
            } else {
                log.debug("{} is a remote repository, fetching metadata via remote go handler", realRepoKey);
                response = goRemoteRepoHandler.listProjectVersions(createGoRepo(realRepoKey, context.httpRequest), packageName, context);
            }
        }
        return response;
    }

    /**
     * returnFirstFound is passed on unchanged. A null merge result, which occurs when the virtual
     * repository was not resolved, becomes an empty list. Entries come out in the TreeMap's string
     * order of versions.
     */
    public List<GoVersion> getAggregatedResults(boolean returnFirstFound) {
        Map<String, String> mergedResult = getMergedResults(returnFirstFound);
        if (mergedResult == null) {
            return Lists.newArrayList();
        }
        return mergedResult.entrySet().stream().map(version -> new GoVersion(version.getKey(),version.getValue())).collect(Collectors.toList());
    }
}
