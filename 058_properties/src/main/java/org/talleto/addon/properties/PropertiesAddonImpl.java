/*
 * Exposes artifact property reads and writes, and builds Maven metadata on request from POMs whose
 * properties match the query. The write requests (delete, save, patch) all pass the same checks
 * first: annotate permission, then the repository, then the path must exist. Only after that is
 * recursion decided and the change handed to the properties service, and a CancelException becomes
 * an error response. For metadata, assembleDynamicMetadata sends metadata requests that carry
 * query properties through a Guava loading cache. On a miss, getDynamicMetadata builds release
 * metadata from matching POMs found anywhere under the folder, or snapshot metadata from the first
 * matching unique snapshot POM directly in it.
 */
package org.talleto.addon.properties;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.Versioning;
import org.talleto.addon.PropertiesAddon;
import org.talleto.api.module.ModuleInfo;
import org.talleto.api.module.ModuleInfoUtils;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.exception.CancelException;
import org.talleto.exception.ValidationException;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.maven.MavenModelUtils;
import org.talleto.maven.versioning.MavenVersionComparator;
import org.talleto.md.Properties;
import org.talleto.mime.MavenNaming;
import org.talleto.properties.validation.PropertyNameValidator;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.RequestResponseHelper;
import org.talleto.resource.FileResource;
import org.talleto.resource.ResolvedResource;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.sapi.search.VfsQueryResult;
import org.talleto.sapi.search.VfsQueryResultType;
import org.talleto.sapi.search.VfsQueryRow;
import org.talleto.sapi.search.VfsQueryService;
import org.talleto.service.SmartRepoService;
import org.talleto.util.KeyValueList;
import org.talleto.util.RepoLayoutUtils;
import org.jalrenor.common.StringList;
import org.springframework.beans.factory.annotation.Autowired;

import static org.talleto.common.ConstantValues.mvnMetadataVersion3Enabled;
import static org.talleto.maven.MavenModelUtils.mavenMetadataToString;
import static org.talleto.request.RepoRequests.logToContext;

@Slf4j
public class PropertiesAddonImpl implements PropertiesAddon, ArtifactPropertiesAddon {

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private VfsQueryService queryService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    SmartRepoService smartRepoService;

    /**
     * Entries expire after the configured number of seconds without access. Because the key
     * includes the repo path, the query properties and whether the client supports Maven 3
     * snapshot versions, clients that differ in that support get separate entries.
     */
    private final LoadingCache<CachedResourceKey, RepoResource> dynamicMetadataCache =
            CacheBuilder.newBuilder()
                    .expireAfterAccess(ConstantValues.mvnDynamicMetadataCacheRetentionSecs.getLong(), TimeUnit.SECONDS)
                    .build(new CacheLoader<CachedResourceKey, RepoResource>() {
                        @Override
                        public RepoResource load(CachedResourceKey key) throws Exception {
                            // A checked IOException thrown while building reaches callers of get
                            // as an ExecutionException, which assembleDynamicMetadata turns into
                            // an unfound resource.
                            return getDynamicMetadata(key);
                        }
                    });

    /**
     * The public Properties-based methods are direct pass-throughs to the properties service, with
     * no permission or existence checks here.
     */
    @Override
    public Properties getProperties(RepoPath repoPath) {
        return propertiesService.getProperties(repoPath);
    }

    @Override
    public Properties getProperties(ItemInfo itemInfo) {
        return propertiesService.getProperties(itemInfo);
    }

    @Override
    public boolean addProperty(RepoPath repoPath, PropertySet propertySet, Property property, String... values) {
        return propertiesService.addProperty(repoPath, propertySet, property, values);
    }

    @Override
    public void setProperties(RepoPath repoPath, Properties properties) {
        propertiesService.setProperties(repoPath, properties, false);
    }

    @Override
    public void deleteProperty(RepoPath repoPath, String property) {
        propertiesService.deleteProperty(repoPath, property);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    /**
     * recursive follows getRecursive: a blank value means recursive only for folders, otherwise
     * any non-zero integer means recursive. On success it answers 204 No Content, which
     * patchProperties relies on.
     */
    @Override
    public Response deletePathProperties(String path, String recursive, StringList properties) {
        RepoPath repoPath = InternalRepoPathFactory.create(path);
        // Runs before the null check below, so a request without permission throws and a missing
        // repo or path answers 404 even when no properties are given.
        Response response = getNonAnnoatablePropertyPathResponse(repoPath);
        if (response != null) {
            return response;
        }
        boolean isRecursive = getRecursive(recursive, repoPath);
        // The path checks above have already passed by this point.
        if (properties == null) {
            return Response.status(Response.Status.BAD_REQUEST).
                    entity("Unspecified properties to delete.").
                    type(MediaType.TEXT_PLAIN).build();
        }

        // Each property is deleted in request order. A CancelException stops the loop, so
        // properties deleted before it stay deleted, and its error code and message become the
        // response.
        try {
            if (isRecursive) {
                for (String property : properties) {
                    propertiesService.deletePropertyRecursively(repoPath, property, true);
                }
            } else {
                for (String property : properties) {
                    propertiesService.deleteProperty(repoPath, property, true);
                }
            }
        } catch (CancelException e) {
            return Response.status(e.getErrorCode()).entity(e.getMessage()).build();
        }
        return Response.noContent().build();
    }

    /**
     * Shared by both savePathProperties overloads. It answers 204 on success, a 404 from the path
     * checks, or the CancelException status. It throws BadRequestException for an empty map or an
     * invalid property name.
     */
    private Response saveProperties(String path, String recursive,
                                    Map<Property, List<String>> propertyMapFromRequest, String atomic) {
        RepoPath repoPath = InternalRepoPathFactory.create(path);
        Response response = getNonAnnoatablePropertyPathResponse(repoPath);
        if (response != null) {
            return response;
        }
        boolean isRecursive = getRecursive(recursive, repoPath);
        // This only rejects a map with no entries. A map such as {color=[]} passes, because its
        // values collection still holds one element.
        if (propertyMapFromRequest.values().isEmpty()) {
            throw new BadRequestException("Properties value cannot be empty.");
        }

        try {
            if (isRecursive) {
                // Boolean.valueOf yields true only for "true" in any case, so a null, "1" or "yes"
                // takes the multiple-property branch.
                boolean isAtomicTransaction = Boolean.valueOf(atomic);
                if (isAtomicTransaction) {
                    // Names are validated one entry at a time, so entries handled before an
                    // invalid name have already been added recursively when BadRequestException is
                    // thrown.
                    for (Entry<Property, List<String>> propertyStringEntry : propertyMapFromRequest.entrySet()) {
                        checkIllegalCharsInPropertyName(propertyStringEntry);
                        List<String> value = propertyStringEntry.getValue();
                        String[] values = new String[value.size()];
                        value.toArray(values);
                        propertiesService.addPropertyRecursively(
                                repoPath, null, propertyStringEntry.getKey(), true, values);
                    }
                } else {
                    // The whole map goes to the service in one call, and no name check is made in
                    // this method on this path.
                    propertiesService.addPropertyRecursivelyMultiple(
                            repoPath, null, propertyMapFromRequest, true);
                }
            } else {
                // The non-recursive path always adds entry by entry and validates each name just
                // before its add.
                for (Entry<Property, List<String>> propertyStringEntry : propertyMapFromRequest.entrySet()) {
                    checkIllegalCharsInPropertyName(propertyStringEntry);
                    List<String> value = propertyStringEntry.getValue();
                    String[] values = new String[value.size()];
                    value.toArray(values);
                    propertiesService.addProperty(repoPath, null, propertyStringEntry.getKey(), true,
                            values);
                }
            }
        } catch (CancelException e) {
            return Response.status(e.getErrorCode()).entity(e.getMessage()).build();
        }
        return Response.noContent().build();
    }

    /**
     * A null list is rejected here, because saveProperties would otherwise fail when it reads the
     * map's values.
     */
    @Override
    public Response savePathProperties(String path, String recursive, KeyValueList properties,
                                       String atomic) {
        if (properties == null) {
            throw new BadRequestException("Properties value cannot be empty.");
        }
        Map<Property, List<String>> propertyMapFromRequest = properties.toPropertyMap();
        return saveProperties(path, recursive, propertyMapFromRequest, atomic);
    }

    @Override
    public Response savePathProperties(String path, String recursive,
                                       Map<Property, List<String>> propertyMapFromRequest,
                                       String atomic) {
        return saveProperties(path, recursive, propertyMapFromRequest, atomic);
    }

    /**
     * Applies changes in a fixed order: deletions, then modifications, then additions. The first
     * non-204 response from deletions or modifications is returned at once, so later groups are
     * not applied, while earlier changes stay in place.
     */
    @Override
    @Nonnull
    public Response patchProperties(@Nonnull RepoPath repoPath,
                                    String recursiveProperties,
                                    @Nonnull List<String> toBeDeleted,
                                    @Nonnull Map<Property, List<String>> toBeAdded,
                                    @Nonnull Map<Property, List<String>> toBeModified) {
        Response response = null;
        if (!toBeDeleted.isEmpty()) {
            response = handleDeletions(repoPath, recursiveProperties, toBeDeleted);
            if (isErrorStatus(response)) {
                return response;
            }
        }

        // A modification is a delete of the key followed by a save, so a property named here is
        // replaced rather than merged.
        if (!toBeModified.isEmpty()) {
            response = handleModifications(repoPath, recursiveProperties, toBeModified);
            if (isErrorStatus(response)) {
                return response;
            }
        }

        // The additions response is returned as is, whether it succeeded or failed.
        if (!toBeAdded.isEmpty()) {
            return handleAdditions(repoPath, recursiveProperties, toBeAdded);
        }

        // With all three collections empty, nothing runs and 204 is returned.
        return response != null ? response : Response.noContent().build();
    }

    /**
     * The keys are joined with commas into one string to build the StringList that
     * deletePathProperties takes.
     */
    @Nonnull
    private Response handleDeletions(@Nonnull RepoPath repoPath,
                                     String recursiveProperties,
                                     @Nonnull List<String> toBeDeleted) {
        StringList deletedPropertiesKeys = new StringList(String.join(",", toBeDeleted));
        return deletePathProperties(repoPath.toPath(), recursiveProperties, deletedPropertiesKeys);
    }

    /**
     * For example, {color=[red], size=[L]} first deletes "color,size", then saves both with atomic
     * "true".
     */
    @Nonnull
    private Response handleModifications(@Nonnull RepoPath repoPath,
                                         String recursiveProperties,
                                         @Nonnull Map<Property, List<String>> toBeModified) {
        StringList modifiedPropertiesKeys = new StringList(toBeModified.keySet().stream()
                .map(Property::toString)
                .collect(Collectors.joining(",")));

        // If the delete fails, the new values are not saved.
        Response deletionResponse = deletePathProperties(repoPath.toPath(), recursiveProperties, modifiedPropertiesKeys);
        if (isErrorStatus(deletionResponse)) {
            return deletionResponse;
        }

        // Passing "true" sends recursive saves through the per-entry path, which validates each
        // property name.
        return savePathProperties(repoPath.toPath(), recursiveProperties, toBeModified, "true");
    }

    @Nonnull
    private Response handleAdditions(@Nonnull RepoPath repoPath,
                                     String recursiveProperties,
                                     @Nonnull Map<Property, List<String>> toBeAdded) {
        return savePathProperties(repoPath.toPath(), recursiveProperties, toBeAdded, "true");
    }

    /**
     * Any status other than 204 counts as an error here, including 200.
     */
    private boolean isErrorStatus(@Nonnull Response response) {
        return response.getStatus() != Response.Status.NO_CONTENT.getStatusCode();
    }

    /**
     * A ValidationException from the name validator is rethrown as BadRequestException with the
     * same message, so the REST layer answers 400.
     */
    private void checkIllegalCharsInPropertyName(Entry<Property, List<String>> propertyStringEntry) {
        Property key = propertyStringEntry.getKey();
        try {
            PropertyNameValidator.validate(key.getName());
        } catch (ValidationException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Returns null when the request may go on. Missing annotate permission throws instead of
     * returning, and a repo key with no local, federated or cached descriptor, or a path that does
     * not exist, yields 404.
     */
    private Response getNonAnnoatablePropertyPathResponse(RepoPath repoPath) {
        if (!authorizationService.canAnnotate(repoPath)) {
            throw new AuthorizationRestException();
        }
        if (repositoryService.localFederatedOrCachedRepoDescriptorByKey(repoPath.getRepoKey()) == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (!repositoryService.exists(repoPath)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return null;
    }

    /**
     * For example, null or "  " on a folder gives true, "0" gives false, "2" gives true, and "yes"
     * throws NumberFormatException from parseInt. The item info is read even when the explicit
     * value decides the result.
     */
    private boolean getRecursive(String recursive, RepoPath repoPath) {
        boolean isRecursive = false;
        ItemInfo itemInfo = repositoryService.getItemInfo(repoPath);
        if (StringUtils.isBlank(recursive)) {
            if (itemInfo.isFolder()) {
                isRecursive = true;
            }
        } else {
            isRecursive = Integer.parseInt(recursive) != 0;
        }
        return isRecursive;
    }

    /**
     * Builds the snapshot or release Maven metadata from the POMs whose properties match the query of the key.
     */
    RepoResource getDynamicMetadata(CachedResourceKey cachedResourceKey) throws IOException {
        // The start time from logEntry is 0 unless debug logging is on, and logExit reads it only
        // in that case.
        logToContext("Looking for best metadata of '%s'", cachedResourceKey);
        Properties queryProps = cachedResourceKey.getProperties();
        RepoPath metadataRepoPath = cachedResourceKey.getRepoPath();
        long start = logEntry(metadataRepoPath, queryProps, "get");

        RepoResource dynamicResource;
        // The metadata file's own path decides the branch: snapshot metadata reads only the direct
        // children of its folder, while release metadata searches the whole subtree.
        if (MavenNaming.isSnapshotMavenMetadata(metadataRepoPath.getPath())) {
            dynamicResource = createSnapshotMetadata(metadataRepoPath, queryProps, cachedResourceKey);
        } else {
            dynamicResource = createReleaseMetadata(metadataRepoPath, queryProps);
        }
        logExit(dynamicResource, start, "get");
        return dynamicResource;
    }

    /**
     * The metadata file sits in the artifact folder, so its parent is the root under which version
     * folders and their POMs are searched.
     */
    private RepoResource createReleaseMetadata(RepoPath metadataRepoPath, Properties queryProps) throws IOException {
        RepoPath parentFolder = metadataRepoPath.getParent();
        Collection<ItemInfo> pomsWithProperty = findPomsWithProperties(parentFolder, queryProps);
        return createMetadataResource(metadataRepoPath, pomsWithProperty);
    }

    /**
     * Queries the VFS for a list of deployed POMs under a given dir path
     * and returns readable POMs for which properties match the query params
     */
    private Collection<ItemInfo> findPomsWithProperties(final RepoPath parentFolder, final Properties queryProps) {
        LinkedList<ItemInfo> poms = Lists.newLinkedList();
        // The search is limited to the parent's repository, any depth under the parent's path,
        // file results named *.pom, and a row limit of Integer.MAX_VALUE, so in practice it is
        // unlimited.
        VfsQueryResult queryResult =
                queryService.createQuery()
                        .setSingleRepoKey(parentFolder.getRepoKey())
                        .addPathFilter(parentFolder.getPath() + "/**")
                        .name("*.pom")
                        .expectedResult(VfsQueryResultType.FILE)
                        .execute((long) Integer.MAX_VALUE);
        // Properties are read for every POM found, before the match and permission checks.
        for (VfsQueryRow row : queryResult.getAllRows()) {
            RepoPath repoPath = row.getItem().getRepoPath();
            Properties rowProperties = getProperties(row.getItem());
            logToContext("Found pom at %s", repoPath);
            Properties.MatchResult matchResult = rowProperties.matchQuery(queryProps);
            // A POM is kept only on an exact MATCH result and only when the current user can read
            // it. Other match results and unreadable POMs are skipped without notice.
            if (Properties.MatchResult.MATCH.equals(matchResult)) {
                if (authorizationService.canRead(repoPath)) {
                    logToContext("Query parameters '%s' matched properties on artifact '%s", queryProps, rowProperties);
                    poms.add(row.getItem());
                }
            }
        }
        return poms;
    }

    /**
     * Versions go into a tree set ordered by MavenVersionComparator, which both sorts them and
     * drops duplicates. Group and artifact IDs come from the first POM that yields a non-null
     * value for each.
     */
    private RepoResource createMetadataResource(RepoPath metadataRepoPath, Collection<ItemInfo> pomsWithProperty)
            throws IOException {
        // Create Metadata from the poms
        SortedSet<String> sortedVersions = Sets.newTreeSet(new MavenVersionComparator());

        // We keep the module info of only one pom for now.
        String organization = null;
        String module = null;
        // For example, POMs for 1.10 and 1.2 under one artifact give the base revisions 1.2 and
        // 1.10 in that order, and a second POM of version 1.2 adds nothing.
        for (ItemInfo pom : pomsWithProperty) {
            ModuleInfo moduleInfo =
                    ModuleInfoUtils.moduleInfoFromDescriptorPath(pom.getRelPath(), RepoLayoutUtils.MAVEN_2_DEFAULT);
            sortedVersions.add(moduleInfo.getBaseRevision());
            if (organization == null) {
                organization = moduleInfo.getOrganization();
            }
            if (module == null) {
                module = moduleInfo.getModule();
            }
        }
        // When no POM matched, the stored metadata file is returned instead of generated content.
        if (sortedVersions.isEmpty()) {
            return new FileResource(repositoryService.getFileInfo(metadataRepoPath));
        }
        // The generated XML is wrapped with the stored file's info, so the response carries file
        // metadata from storage but content built from the matching POMs.
        Metadata mavenMetadata = MavenModelUtils.buildReleasesMavenMetadata(organization, module, sortedVersions);
        ResolvedResource resolvedResource = new ResolvedResource(
                new FileResource(repositoryService.getFileInfo(metadataRepoPath)),
                mavenMetadataToString(mavenMetadata));
        logToContext("Caching and returning the dynamically created snapshot Maven metadata resource");
        return resolvedResource;
    }

    /**
     * Only unique (timestamped) snapshot POMs that are direct children of the metadata's folder
     * are considered, and metadata is built from a single POM.
     */
    private RepoResource createSnapshotMetadata(RepoPath metadataRepoPath, Properties queryProps,
                                                CachedResourceKey cachedResourceKey) throws IOException {
        RepoPath parentFolder = metadataRepoPath.getParent();
        // Children are examined in the order getChildren returns them, and the first one that
        // matches decides the result, so with several matching POMs that order picks the version.
        List<ItemInfo> children = repositoryService.getChildren(parentFolder);
        for (ItemInfo child : children) {
            String childPath = child.getRepoPath().getPath();
            if (isUniqueSnapshotPom(child, childPath)) {
                logToContext("Found unique snapshot pom at '%s'", childPath);
                Properties childProps = getProperties(child);
                Properties.MatchResult matchResult = childProps.matchQuery(queryProps);
                if (Properties.MatchResult.MATCH.equals(matchResult)) {
                    logToContext("Query parameters '%s' matched properties on artifact '%s", queryProps, childProps);
                    // Create the metadata for the snapshot pom we found
                    ModuleInfo moduleInfo =
                            ModuleInfoUtils.moduleInfoFromDescriptorPath(child.getRelPath(), RepoLayoutUtils.MAVEN_2_DEFAULT);
                    Metadata metadata = MavenModelUtils.buildSnapshotMavenMetadata(moduleInfo, child.getName());
                    Versioning versioning = metadata.getVersioning();
                    if (versioning != null && (!mvnMetadataVersion3Enabled.getBoolean()
                            || !cachedResourceKey.isClientSupportsM3SnapshotVersions())) {
                        // Snapshot versions are kept only when Maven 3 metadata is enabled and the client supports it
                        versioning.setSnapshotVersions(null);
                    }
                    ResolvedResource resolvedResource = new ResolvedResource(
                            new FileResource(repositoryService.getFileInfo(metadataRepoPath)),
                            mavenMetadataToString(metadata));
                    logToContext("Caching and returning the dynamically created snapshot Maven metadata resource");
                    return resolvedResource;
                }
            }
        }
        // Reached when no child matched, including an empty folder. The stored metadata file is
        // then served unchanged.
        return new FileResource(repositoryService.getFileInfo(metadataRepoPath));
    }

    /**
     * Dynamic metadata is produced only when the path is Maven metadata and the request carries
     * query properties. Every other request gets the stored file's resource.
     */
    @Override
    public RepoResource assembleDynamicMetadata(InternalRequestContext context, RepoPath metadataRepoPath) {
        Properties queryProps = context.getProperties();
        long start = logEntry(metadataRepoPath, queryProps, "assemble");

        RepoResource metadataResource;
        //Check if dynamic metadata needs to be processed
        if (MavenNaming.isMavenMetadata(metadataRepoPath.getPath()) && !queryProps.isEmpty()) {
            //Metadata which looks like maven metadata request and the request was made with query props
            logToContext("Received properties together with the query and the metadata is identified as "
                    + " Maven metadata - checking for dynamic metadata");
            // Whether the client supports Maven 3 snapshot versions is read from the request and
            // stored in the key, because the snapshot branch strips snapshot versions for clients
            // that do not.
            CachedResourceKey cachedResourceKey = getCachedResourceKey(metadataRepoPath, queryProps,
                    RequestResponseHelper.clientSupportsM3SnapshotVersions(context.getRequest()));
            try {
                // A cached resource is reused until it goes unaccessed for the retention period,
                // so POMs deployed or retagged meanwhile do not change the answer.
                metadataResource = dynamicMetadataCache.get(cachedResourceKey);
            } catch (ExecutionException e) {
                String reason = "Failed to generate dynamic snapshot Maven metadata for " + metadataRepoPath;
                logToContext(reason + ": %s", e.getMessage());
                log.debug(reason, e);
                metadataResource = new UnfoundRepoResource(metadataRepoPath, reason);
            }
        } else {
            metadataResource = new FileResource(repositoryService.getFileInfo(metadataRepoPath));
        }
        logExit(metadataResource, start, "assemble");
        return metadataResource;
    }

    /**
     * The elapsed time is measured from start, which holds a real timestamp only when debug
     * logging was on at entry.
     */
    private void logExit(RepoResource repoResource, long start, String methodName) {
        if (log.isDebugEnabled()) {
            log.debug("Exiting {} Maven Metadata repo resource class={} info={} in {}ms",
                    methodName, repoResource.getClass(), repoResource.getInfo(),
                    System.currentTimeMillis() - start);
        }
    }

    /**
     * Builds the message and takes the timestamp only when debug logging is on, so the normal path
     * does no string work.
     */
    private long logEntry(RepoPath metadataRepoPath, Properties queryProps, String methodName) {
        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Entering ")
                    .append(methodName)
                    .append(" metadata repo path: '").append(metadataRepoPath.getId()).append("' ");
            Set<Entry<String, String>> entries = queryProps.entries();
            if (!entries.isEmpty()) {
                builder.append("Received properties using dynamic maven metadata with: [");
                // Each pair is written as key:value followed by ", ", so the list closes with a
                // trailing separator before "]".
                for (Entry<String, String> entry : entries) {
                    builder.append(entry.getKey()).append(":").append(entry.getValue()).append(", ");
                }
                builder.append("]");
            }

            log.debug(builder.toString());
            return System.currentTimeMillis();
        }
        // Returning 0 is safe only because logExit uses start under the same debug check.
        return 0;
    }

    /**
     * Acts only on smart remote repositories and silently does nothing for any other repository.
     */
    @Override
    public void updateRemoteProperties(Repo repo, RepoPath repoPath) {
        if (smartRepoService.isSmartRepo(repo.getKey())) {
            // Folders are skipped with a debug message, so only files get their properties
            // refreshed from the remote.
            boolean pathIsFolder = repositoryService.getItemInfo(repoPath).isFolder();
            if (pathIsFolder) {
                log.debug("Updating remote properties is not supported for folders.");
                return;
            }
            // An internal request with redirects disabled is used to fetch the remote resource's
            // info, and properties are updated only when it is found. A null or unfound resource
            // is just logged.
            InternalArtifactoryRequest artifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
            RepoResource resource = repo.getInfo(new DownloadRequestContext(artifactoryRequest));
            if (resource != null && resource.isFound()) {
                smartRepoService.updateProperties(resource);
            } else {
                log.debug("Resource \"{}\" location (for properties update) has failed", repoPath);
            }
        }
    }

    private CachedResourceKey getCachedResourceKey(RepoPath metadataRepoPath,
                                                   Properties properties, boolean clientSupportsM3SnapshotVersions) {
        return new CachedResourceKey(metadataRepoPath, properties, clientSupportsM3SnapshotVersions);
    }

    /**
     * True only for a file whose path is a POM and a unique snapshot, so folders and non-unique
     * snapshot POMs never feed snapshot metadata.
     */
    private boolean isUniqueSnapshotPom(ItemInfo child, String childPath) {
        return !child.isFolder() &&
                MavenNaming.isPom(childPath) &&
                MavenNaming.isUniqueSnapshot(childPath);
    }

    /**
     * A direct pass-through to the properties service, kept for callers of the deprecated
     * interface method.
     */
    @Override
    @Deprecated
    public void addPropertySha256RecursivelyMultiple(RepoPath repoPath) {
        propertiesService.addPropertySha256RecursivelyMultiple(repoPath);
    }

    /**
     * Cache key for the dynamic metadata cache. equals and hashCode cover all three fields, so two
     * requests share an entry only when the path, the query properties and the Maven 3 support
     * flag are all equal.
     */
    private static class CachedResourceKey implements Serializable {
        private final RepoPath repoPath;
        private final Properties properties;
        private final boolean clientSupportsM3SnapshotVersions;

        private CachedResourceKey(RepoPath repoPath, Properties properties, boolean clientSupportsM3SnapshotVersions) {
            // Null parts are refused at construction, so equals and hashCode can read both fields
            // without null checks.
            if (repoPath == null || properties == null) {
                throw new NullPointerException("Cannot create key with null repo path or properties!");
            }
            this.repoPath = repoPath;
            this.properties = properties;
            this.clientSupportsM3SnapshotVersions = clientSupportsM3SnapshotVersions;
        }

        public RepoPath getRepoPath() {
            return repoPath;
        }

        public Properties getProperties() {
            return properties;
        }

        public boolean isClientSupportsM3SnapshotVersions() {
            return clientSupportsM3SnapshotVersions;
        }

        /**
         * The cheap boolean is compared first, then the properties, then the path.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CachedResourceKey that = (CachedResourceKey) o;

            if (clientSupportsM3SnapshotVersions != that.clientSupportsM3SnapshotVersions) {
                return false;
            }
            if (!properties.equals(that.properties)) {
                return false;
            }
            return repoPath.equals(that.repoPath);

        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier combination over the same three fields that equals
            // compares, which keeps equal keys in the same bucket.
            int result = repoPath.hashCode();
            result = 31 * result + properties.hashCode();
            result = 31 * result + (clientSupportsM3SnapshotVersions ? 1 : 0);
            return result;
        }

        /**
         * Only the number of properties is printed, not their values, so context logs that show
         * the key stay short.
         */
        @Override
        public String toString() {
            return "CachedResourceKey{" +
                    "repoPath=" + repoPath +
                    ", nbProperties=" + properties.size() +
                    ", clientSupportsM3SnapshotVersions=" + clientSupportsM3SnapshotVersions +
                    '}';
        }
    }
}
