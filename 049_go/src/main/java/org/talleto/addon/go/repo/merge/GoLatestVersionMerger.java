/*
 * Gathers the latest version reported by each Go member of a virtual repository and picks the
 * highest. getLatestVersionFromMerged runs the inherited local and remote loops without stopping
 * early. Those loops call merge on each member; merge fetches the member's latest-version
 * response, and addGoPackageVersion parses it into the shared sorted map from version to time.
 * GoUtils.getLatestVersion then chooses among all collected entries.
 */
package org.talleto.addon.go.repo.merge;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.talleto.addon.go.repo.remote.GoRemoteRepoHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.repo.RealRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.exception.RestException;
import org.jalrenor.repomd.go.model.GoVersion;
import org.jalrenor.repomd.go.rest.GoRequestContext;
import org.jalrenor.repomd.go.rest.handler.GoLocalRepoHandler;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoLatestVersionMerger extends GoMetadataMerger<Map<String, String>> {

    private static final Logger log = LoggerFactory.getLogger(GoLatestVersionMerger.class);

    private final String packageName;
    private final GoRequestContext context;
    private final GoRemoteRepoHandler goRemoteRepoHandler;

    /**
     * Shared by all instances and configured once in the static block. Case-insensitive property
     * matching lets JSON keys such as "Version" bind to GoVersion's version field.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
    }

    public GoLatestVersionMerger(InternalRepositoryService repoService, PropertiesService propertiesService, String virtualRepoKey,
                                 GoRemoteRepoHandler goRemoteRepoHandler, String projectName, GoRequestContext goRequestContext) {
        super(repoService, propertiesService, virtualRepoKey);
        this.context = goRequestContext;
        this.packageName = projectName;
        this.goRemoteRepoHandler = goRemoteRepoHandler;
        // A TreeMap keeps versions in string order. Combined with putIfAbsent, it keeps the first
        // time recorded for each version.
        this.mergedMetadata = Maps.newTreeMap();
    }

    /**
     * @return the semantically highest found version
     */
    @Nullable
    public Version getLatestVersionFromMerged() {
        // Without a resolved virtual repository there are no members to query.
        if (virtualRepo == null) {
            return null;
        }

        // Retrieve Virtual repo's versions
        getLocalResults(false);
        // Passing false makes both loops visit every Go member, so the latest version is chosen
        // across all repositories rather than taken from the first one that answers.
        getRemoteResults(false);
        if (mergedMetadata == null) {
            return null;
        }

        try {
            List<GoVersion> versionList = mergedMetadata.entrySet().stream().map(version -> new GoVersion(version.getKey(), version.getValue())).collect(Collectors.toList());
            return GoUtils.getLatestVersion(versionList);
        } catch (Exception e) {
            log.error("Couldn't retrieve latest version");
            return null;
        }
    }

    private Response getLatestResponsePerType(RealRepo realRepo, String realRepoKey) {
        Response response = null;
        // A blacked-out member is not queried, and the null response is passed on to
        // GoUtils.getPackageVersions.
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                log.debug("{} is a local repository, fetching metadata via local go handler", realRepoKey);
                // A new local handler is created for each call, while remote members go through
                // the injected remote handler.
                GoLocalRepoHandler goLocalRepoHandler = new GoLocalRepoHandler();
                response = goLocalRepoHandler.latestProjectVersion(createGoRepo(realRepoKey, context.httpRequest), packageName, context);
            } else {
                log.debug("{} is a remote repository, fetching metadata via remote go handler", realRepoKey);
                response = goRemoteRepoHandler.latestProjectVersion(createGoRepo(realRepoKey, context.httpRequest), packageName, context);
            }
        }
        return response;
    }

    @Override
    protected Response merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        try {
            // Get the latest version from real repo
            Response response = getLatestResponsePerType(realRepo, realRepoKey);
            String packageVersion = GoUtils.getPackageVersions(response);
            // Only a non-null body is merged and answered with 200; anything else falls through to
            // 404.
            if (packageVersion != null) {
                addGoPackageVersion(packageVersion);
                return Response.status(Response.Status.OK).build();
            }
        } catch (RestException e) {
            // A 403 from a member stays 403 instead of becoming 404. Other REST errors are logged
            // at debug level and end as 404.
            if (e.getStatusCode() == 403) {
                return Response.status(403).build();
            }
            log.debug("Unable to get response for {}: ", realRepoKey, e);
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    private void addGoPackageVersion(String packageVersion) {
        try {
            // The body is first read as one JSON object. For example,
            // {"Version":"v1.2.0","Time":"t"} adds v1.2.0 mapped to t, unless v1.2.0 is already
            // present.
            GoVersion versionInfo = mapper.readValue(packageVersion, GoVersion.class);
            mergedMetadata.putIfAbsent(versionInfo.version, versionInfo.time);
        } catch (JsonProcessingException e) {
            // If the body is not such JSON, it is parsed as a versions string. putAll then adds
            // every parsed entry and overwrites the times of versions already present, and a null
            // parse result adds nothing.
            Optional.ofNullable(GoUtils.parseVersionsString(packageVersion)).ifPresent(mergedMetadata::putAll);
        }
    }
}
