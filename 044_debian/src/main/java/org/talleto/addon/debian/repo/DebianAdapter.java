/*
 * Finds Debian packages and index files for one repository key and turns the hits into artifacts
 * that carry distribution coordinates. In a virtual repository, the path-and-name search walks the
 * folder's descendants and reads each match from the virtual cache, and copy streams a single file
 * from that cache to a new path. Otherwise both searches build AQL queries.
 * collectArtifactsFromSearchResults merges the AQL output, which has one row per property, into
 * per-path multimaps before attaching the coordinates. The property key names come from the work
 * context's attributes provider once, at construction.
 */
package org.talleto.addon.debian.repo;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryRepoResourceInfoArtifact;
import org.talleto.addon.dpkgcommon.repo.DpkgLocalAdapter;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoItemRow;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.spring.StorageContextHelper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A debian repository adapter.
 */
public class DebianAdapter extends DpkgLocalAdapter<DebianRepoWorkContext> {
    private static final Logger log = LoggerFactory.getLogger(DebianAdapter.class);
    /**
     * The sha256 property is requested and collected only while InternalDbService reports sha256
     * as not ready.
     */
    private static final String SHA_256_PROP_KEY = "sha256";
    private static final String DEBUG_LOG_SEARCH = "Searching for {}";

    /**
     * These names serve as AQL property filters and as the keys mapProperties uses to route each
     * row's value, so they must match the names the properties were written under.
     */
    private final String distPropName;
    private final String compPropName;
    private final String archPropName;

    public DebianAdapter(DebianRepoWorkContext ctx) {
        super(ctx, ctx.getRepoId());
        distPropName = getWorkContext().getArtifactAttributesProvider().getDistributionAttributeName();
        compPropName = getWorkContext().getArtifactAttributesProvider().getComponentAttributeName();
        archPropName = getWorkContext().getArtifactAttributesProvider().getArchitectureAttributeName();
    }

    /**
     * Builds an internal request with redirects disabled for the given path, used to look files up
     * in the virtual cache.
     */
    private DownloadRequestContext getDownloadRequestContext(RepoPath repoDataRepoPath) {
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.
                createInternalRequestDisableRedirect(repoDataRepoPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    /**
     * The virtual branch matches by substring rather than wildcard, e.g. name "Packages" also
     * matches "Packages.gz". The HashSet drops duplicates. The blackout check is reached only for
     * non-virtual repositories.
     */
    public Iterable<Artifact> findArtifacts(String path, final String name) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo != null) {
            List<ItemInfo> allFilesInDistribution = repoService.getChildrenDeeply(RepoPathFactory.create(repoKey, path));
            Set<Artifact> foundArtifacts = Sets.newHashSet();
            for (ItemInfo itemInfo : allFilesInDistribution) {
                if (!itemInfo.isFolder() && itemInfo.getName().contains(name)) {
                    RepoResourceInfo repoResourceInfo = virtualRepo.getInfoFromVirtualCache(
                            getDownloadRequestContext(itemInfo.getRepoPath())).getInfo();
                    ArtifactoryRepoResourceInfoArtifact artifactoryRepoResourceInfoArtifact =
                            new ArtifactoryRepoResourceInfoArtifact(repoResourceInfo);
                    foundArtifacts.add(artifactoryRepoResourceInfoArtifact);
                }
            }
            return foundArtifacts;

        }

        if (isRepoBlackedOut()) {
            return Collections.emptyList();
        }

        return findArtifactsInLocalRepo(path, name);
    }

    @Override
    public boolean copy(String fromPath, String toPath) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            return super.copy(fromPath, toPath);
        }
        RepoPath fromRepoPath = RepoPathFactory.create(repoKey, fromPath);
        RepoPath toRepoPath = RepoPathFactory.create(repoKey, toPath);
        if (fromRepoPath.isFolder()) {
            log.error("Debian virtual repository not supporting Copy from folder path");
            return false;
        }

        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.
                createInternalRequestDisableRedirect(fromRepoPath);
        DownloadRequestContext downloadRequestContext = new DownloadRequestContext(internalArtifactoryRequest);

        // The resource is fetched before the existence check, and the stream is opened only when
        // the item exists; a missing item returns false.
        RepoResource resource = virtualRepo.getInfoFromVirtualCache(downloadRequestContext);
        if (virtualRepo.itemExists(fromRepoPath.getPath())) {
            // Try-with-resources closes the stream even if saving fails; IO or reject errors are
            // logged and the method falls through to false.
            try (InputStream packagesFileStream = virtualRepo.getResourceStreamHandle(
                    downloadRequestContext, resource).getInputStream()) {
                repoService.saveFileInternal(toRepoPath, packagesFileStream);
                log.debug("Copied file from {}/{}, to path {}/{}", fromRepoPath.getRepoKey(), fromRepoPath.getPath(),
                        toRepoPath.getRepoKey(), toRepoPath.getPath());
                return true;
            } catch (IOException | RepoRejectException e) {
                log.error("Unable to retrieve and save {} to {}", fromRepoPath.getPath(), toRepoPath.getPath());
                log.error("", e);
            }
        }
        return false;
    }

    /**
     * A trailing "*" makes the path a prefix pattern, so "dists/xenial" also matches deeper
     * folders such as "dists/xenial/main". Only the exact name "*.deb" pulls in properties. Any
     * other name yields rows without properties, so those artifacts get empty coordinates.
     */
    Iterable<Artifact> findArtifactsInLocalRepo(String path, String name) {
        // Create a search query. This will contain branches for start folder and name
        path = path + "*";
        AqlBase.AndClause listOfCriteria = AqlBase.and(
                AqlApiItem.repo().equal(repoKey),
                AqlApiItem.path().matches(path),
                AqlApiItem.name().matches(name));

        AqlApiItem query = AqlApiItem.create().filter(listOfCriteria);

        String prettySearchCriteria;

        if (name.equals("*.deb")) {
            query = query.include(AqlApiItem.property().key(), AqlApiItem.property().value());
            prettySearchCriteria = "debian artifacts by path: " +
                    repoKey + "/" + path + "/" + name;
            log.debug(DEBUG_LOG_SEARCH, prettySearchCriteria);

        } else {
            // Search for indices, without their properties
            prettySearchCriteria = "debian indices by path: " +
                    repoKey + "/" + path + "/" + name;
            log.debug(DEBUG_LOG_SEARCH, prettySearchCriteria);
        }

        return collectArtifactsFromSearchResults(query, prettySearchCriteria);
    }

    /**
     * A blank or missing architecture adds no architecture constraint. For "amd64" the query
     * accepts architecture amd64 OR all, and the log shows "amd64, all". For "all" only one clause
     * is added. Distribution and component are always appended, using whatever the map returns for
     * their keys.
     */
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        /*
        Metadata querying - we are looking for artifacts that are in the same 'coordinates':
        same distribution and component, and their architecture is one of the requested architectures
        or architecture *all*.
         */

        if (isRepoBlackedOut()) {
            return Collections.emptyList();
        }

        String distribution = properties.get(distPropName);
        String component = properties.get(compPropName);
        String architecture = properties.get(archPropName);

        AqlBase.AndClause requestedPropsAnd = AqlBase.and();
        requestedPropsAnd.append(AqlApiItem.repo().equal(repoKey));
        requestedPropsAnd.append(AqlApiItem.name().matches("*.deb"));
        requestedPropsAnd.append(AqlApiItem.property().property(distPropName, AqlComparatorEnum.matches, distribution));
        requestedPropsAnd.append(AqlApiItem.property().property(compPropName, AqlComparatorEnum.matches, component));
        String searchedArchitecture = "";
        if (StringUtils.isNotBlank(architecture)) {
            searchedArchitecture = architecture;
            AqlBase.OrClause archOr = AqlBase.or();
            archOr.append(AqlApiItem.property().property(archPropName, AqlComparatorEnum.matches, architecture));
            if (!"all".equalsIgnoreCase(architecture)) {
                archOr.append(AqlApiItem.property().property(archPropName, AqlComparatorEnum.matches, "all"));
                searchedArchitecture += ", all"; //For print message only
            }
            requestedPropsAnd.append(archOr);
        }

        String prettySearchCriteria = "debian artifacts by coordinates: Distribution: " + distribution +
                ", Component: " + component + ", Architectures: " + searchedArchitecture;
        log.debug(DEBUG_LOG_SEARCH, prettySearchCriteria);

        // The result filter narrows which property rows come back, not which items match. Without
        // it every property of every matched .deb would add a row to stream and discard.
        appendCoordinatesResultFilter(requestedPropsAnd);

        AqlApiItem query = AqlApiItem.create().filter(requestedPropsAnd).
                include(AqlApiItem.property().key(), AqlApiItem.property().value());

        return collectArtifactsFromSearchResults(query, prettySearchCriteria);
    }

    /**
     * Add filtering by property key to query, so only the coordinate (and, if needed, sha256) properties are returned.
     */
    private void appendCoordinatesResultFilter(AqlBase.AndClause requestedPropsAnd) {
        AqlBase.PropertyResultFilterClause<AqlBase> coordinatesResultFilter =
                AqlBase.propertyResultFilter();
        AqlBase.OrClause propKeyInclusion = AqlBase.or();
        propKeyInclusion.append(AqlApiItem.property().key().equal(distPropName));
        propKeyInclusion.append(AqlApiItem.property().key().equal(compPropName));
        propKeyInclusion.append(AqlApiItem.property().key().equal(archPropName));
        // This mirrors the sha256 checks in mapProperties and in the artifact loop, so the key is
        // fetched only while it will be used.
        if (isSha256NotReady()) {
            propKeyInclusion.append(AqlApiItem.property().key().equal(SHA_256_PROP_KEY));
        }
        coordinatesResultFilter.append(propKeyInclusion);
        requestedPropsAnd.append(coordinatesResultFilter);
    }

    /**
     * Works in two phases: stream all rows, building artifacts and per-path property multimaps,
     * then attach coordinates and sha256 to each artifact by its repo path.
     */
    private List<Artifact> collectArtifactsFromSearchResults(AqlApiItem query, String prettySearchCriteria) {
        Set<Artifact> foundArtifacts = Sets.newHashSet();
        // AQL will return multiple rows for the same artifact path (one row for each property. Collect all properties
        // so we can add them to the artifact later.
        Multimap<RepoPath, String> pathToDist = HashMultimap.create();
        Multimap<RepoPath, String> pathToComp = HashMultimap.create();
        Multimap<RepoPath, String> pathToArch = HashMultimap.create();
        Multimap<RepoPath, String> pathToSha256 = HashMultimap.create();

        long queryStart = System.currentTimeMillis();

        // The lazy result is closed by try-with-resources. Any failure while streaming is logged,
        // and the artifacts collected before it are still returned rather than an exception.
        try (AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(query)) {
            AqlLazyObjectResultStreamer<FileInfoItemRow> streamer =
                    new AqlLazyObjectResultStreamer<>(result, FileInfoItemRow.class);
            FileInfoItemRow row;
            while ((row = streamer.getRow()) != null) {
                // Every row creates an artifact even when the same file already appeared for
                // another property. The set collapses these only as far as the artifact type's
                // equality treats them as the same.
                foundArtifacts.add(new DebianArtifactoryArtifact(row.toFileInfo()));
                mapProperties(row, pathToDist, pathToComp, pathToArch, pathToSha256);
            }
        } catch (Exception e) {
            log.error("Failed to map AQL results to Debian artifacts: {}", e.getMessage());
            log.trace("Query was: {}", query.toNative(0));
            log.debug("", e);
        }
        log.debug("Debian aql search for {} took {}ms, returned {} results", prettySearchCriteria,
                DpkgUtils.time(queryStart), foundArtifacts.size());

        long artifactCreationStart = System.currentTimeMillis();

        // Each artifact receives every value seen for its path, so a package tagged with two
        // distributions carries both in its coordinates.
        for (Artifact artifact : foundArtifacts) {
            DebianArtifactoryArtifact debArtifact = (DebianArtifactoryArtifact) artifact;
            RepoPath debPath = debArtifact.getFileInfo().getRepoPath();
            debArtifact.setCoordinates(new DebianArtifactDistributionCoordinates(pathToDist.get(debPath),
                    pathToComp.get(debPath), pathToArch.get(debPath)));
            if (isSha256NotReady()) {
                Collection<String> sha256Collection = pathToSha256.get(debPath);
                if (sha256Collection != null && !sha256Collection.isEmpty()) {
                    // Only the first value is used. If several exist, HashMultimap's iteration
                    // order decides which one.
                    debArtifact.setSha256(sha256Collection.iterator().next()); //1 item
                }
            }
        }

        log.debug("Finished converting aql query results to Artifacts in {} ms", DpkgUtils.time(artifactCreationStart));
        if (log.isTraceEnabled()) {
            log.trace("Query was: {}", query.toNative(0));
            log.trace("Found artifacts: {}", Arrays.toString(foundArtifacts.toArray()));
        }

        // The list follows HashSet iteration order, so the result order is not stable between
        // calls.
        return Lists.newArrayList(foundArtifacts);
    }

    /**
     * Rows with a null key or value, such as items returned without properties, are skipped. Keys
     * other than the three coordinate names and sha256 are ignored. HashMultimap keeps a repeated
     * path/value pair only once.
     */
    private void mapProperties(FileInfoItemRow result, Multimap<RepoPath, String> pathToDist,
            Multimap<RepoPath, String> pathToComp, Multimap<RepoPath, String> pathToArch, Multimap<RepoPath,
            String> sha256) {
        String propKey = result.getPropKey();
        String propVal = result.getPropVal();
        RepoPath path = result.getRepoPath();
        if (propKey != null && propVal != null) {
            if (propKey.equals(distPropName)) {
                pathToDist.put(path, propVal);
            } else if (propKey.equals(compPropName)) {
                pathToComp.put(path, propVal);
            } else if (propKey.equals(archPropName)) {
                pathToArch.put(path, propVal);
            } else if (propKey.equals(SHA_256_PROP_KEY) && isSha256NotReady()) { //No need to load till it is ready
                sha256.put(path, propVal);
            }
        }
    }

    /**
     * Looks up the InternalDbService bean on every call, and it is called for each row and each
     * artifact.
     */
    private boolean isSha256NotReady() {
        return !(StorageContextHelper.get().beanForType(InternalDbService.class)).isSha256Ready();
    }
}
