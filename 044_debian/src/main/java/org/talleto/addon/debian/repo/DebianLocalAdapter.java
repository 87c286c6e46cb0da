package org.talleto.addon.debian.repo;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts queries against the local artifactory DB into debian artifacts
 */
public class DebianLocalAdapter extends ArtifactoryService<DebianRepoWorkContext> {
    private static final Logger log = LoggerFactory.getLogger(DebianLocalAdapter.class);

    /**
     * Field initializers run after super(...) returns. These names therefore rely on
     * getWorkContext() being usable once the superclass constructor has run.
     */
    private String distPropName =
            getWorkContext().getArtifactAttributesProvider().getDistributionAttributeName();
    private String compPropName =
            getWorkContext().getArtifactAttributesProvider().getComponentAttributeName();
    private String archPropName =
            getWorkContext().getArtifactAttributesProvider().getArchitectureAttributeName();
    private String sha256Key = "sha256";

    public DebianLocalAdapter(DebianRepoWorkContext context) {
        super(context, context.getRepoId());
    }

    /**
     * Find artifacts based on their path in the repo (path relative to the repository root) and their name.
     * The name parameter may contain wildcards. The path parameter doesn't support wildcards.
     */
    public Iterable<Artifact> findArtifacts(String path, String name) {
        // A blacked-out repository always yields an empty result without querying.
        if (isRepoBlackedOut()) {
            return Collections.emptyList();
        }
        log.debug("Searching for debian artifacts by path: {}:{}/{}", repoKey, path, name);
        // The path is matched as a prefix. For example, "pool/main" matches "pool/main/a" and also
        // "pool/mainline".
        AqlApiItem query = AqlApiItem.create().filter(AqlBase.and(
                AqlApiItem.repo().equal(repoKey),
                AqlApiItem.path().matches(path + "*"),
                AqlApiItem.name().matches(name)))
                .include(AqlApiItem.property().key(), AqlApiItem.property().value());
        return collectArtifactsFromSearchResults(query);
    }

    /**
     * Finds the debian artifacts that satisfy the given properties
     *
     * @param properties - the required coordinates
     */
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        if (isRepoBlackedOut()) {
            return Collections.emptyList();
        }
        String distribution = properties.get(distPropName);
        String component = properties.get(compPropName);
        String architecture = properties.get(archPropName);

        AqlBase.AndClause requestedPropsAnd = AqlBase.and();
        requestedPropsAnd.append(AqlApiItem.repo().equal(repoKey));
        // Only names ending in ".deb" are returned.
        requestedPropsAnd.append(AqlApiItem.name().matches("*.deb"));
        requestedPropsAnd.append(AqlApiItem.property().property(distPropName,
                AqlComparatorEnum.matches, distribution));
        requestedPropsAnd.append(AqlApiItem.property().property(compPropName,
                AqlComparatorEnum.matches, component));

        String searchedArchitecture = "";
        //if architecture was provided - search also for "all" values
        if (StringUtils.isNotBlank(architecture)) {
            AqlBase.OrClause archOr = AqlBase.or();
            archOr.append(AqlApiItem.property().property(archPropName,
                    AqlComparatorEnum.matches, architecture));
            archOr.append(AqlApiItem.property().property(archPropName,
                    AqlComparatorEnum.matches, "all"));
            requestedPropsAnd.append(archOr);
            // This value is only used in the debug log below.
            searchedArchitecture = architecture + ", " + "all";
        }
        log.debug("Searching for debian artifacts by coordinates: Distribution: {}, Component: {}, Architectures: {}",
                distribution, component, searchedArchitecture);

        // This limits the properties returned with each row to the three coordinates and sha256.
        appendCoordinatesResultFilter(requestedPropsAnd);
        AqlApiItem query = AqlApiItem.create().filter(requestedPropsAnd)
                .include(AqlApiItem.property().key(), AqlApiItem.property().value());

        return collectArtifactsFromSearchResults(query);
    }

    /**
     * Appends "propertyResultFilterClause" to the "requestedPropsAnd" clause configured passed as
     * a parameter.
     * The filter clause is an expression of type:
     * OR(key = dist_property_name,
     * key = comp_property_name,
     * key = arch_property_name,
     * key = sha256)
     * This filter will be indirectly applied to the search results to include only these properties in the results.
     * This is to minimize the amount of properties being transmitted when returning search results from DB.
     *
     * @param requestedPropsAnd "AndClause" to be augmented with "PropertyResultFilterClause".
     */
    private void appendCoordinatesResultFilter(AqlBase.AndClause requestedPropsAnd) {
        AqlBase.PropertyResultFilterClause<AqlBase> coordinatesResultFilter = AqlApiItem.propertyResultFilter();
        AqlBase.OrClause propKeyIncluder = AqlApiItem.or();
        propKeyIncluder.append(AqlApiItem.property().key().equal(distPropName));
        propKeyIncluder.append(AqlApiItem.property().key().equal(compPropName));
        propKeyIncluder.append(AqlApiItem.property().key().equal(archPropName));
        propKeyIncluder.append(AqlApiItem.property().key().equal(sha256Key));
        coordinatesResultFilter.append(propKeyIncluder);
        requestedPropsAnd.append(coordinatesResultFilter);
    }

    /**
     * Execute the query and collect the properties returned along with the results.
     * Map those properties into the matching artifact data.
     */
    private List<Artifact> collectArtifactsFromSearchResults(AqlApiItem query) {
        // The query includes property key and value, so one item can come back in several rows.
        // The set relies on DebianArtifactoryArtifact equality to collapse them.
        Set<Artifact> foundArtifacts = Sets.newHashSet();
        //Multimaps are used because each package may have more than one property/value pair (for each key)
        Multimap<RepoPath, String> pathToDist = HashMultimap.create();
        Multimap<RepoPath, String> pathToComp = HashMultimap.create();
        Multimap<RepoPath, String> pathToArch = HashMultimap.create();
        Multimap<RepoPath, String> sha256 = HashMultimap.create();
        long queryStart = System.currentTimeMillis();
        AqlEagerResult<AqlItem> aqlQueryResult = aqlService.executeQueryEager(query);
        log.debug("Debian aql search {} took {} ms, returned {} results",
                query.toNative(0), System.currentTimeMillis() - queryStart, aqlQueryResult.getSize());
        // Every row adds an artifact and at most one property value for its path.
        for (AqlItem result : aqlQueryResult.getResults()) {
            FileInfo fileInfo = toFileInfo.apply(result);
            foundArtifacts.add(new DebianArtifactoryArtifact(fileInfo));
            mapProperties(result, fileInfo.getRepoPath(), pathToDist, pathToComp, pathToArch, sha256);
        }

        long artifactCreationStart = System.currentTimeMillis();
        for (Artifact artifact : foundArtifacts) {
            DebianArtifactoryArtifact debArtifact = (DebianArtifactoryArtifact) artifact;
            RepoPath debPath = debArtifact.getFileInfo().getRepoPath();
            // All collected values are passed, so a package tagged with several distributions,
            // components or architectures keeps each of them.
            debArtifact.setCoordinates(
                    new DebianArtifactDistributionCoordinates(pathToDist.get(debPath), pathToComp.get(debPath),
                            pathToArch.get(debPath)));
            Collection<String> sha256Collection = sha256.get(debPath);
            // Only one sha256 is kept. With several values in a HashMultimap, which one comes
            // first is unspecified.
            if (sha256Collection != null && !sha256Collection.isEmpty()) {
                debArtifact.setSha256(sha256Collection.iterator().next());
            }
        }

        log.debug("Finished converting aql query results to Artifacts for query {} in {} ms", query.toNative(0),
                System.currentTimeMillis() - artifactCreationStart);
        // The guard avoids building the array string when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace("Found artifacts: {}", Arrays.toString(foundArtifacts.toArray()));
        }
        return Lists.newArrayList(foundArtifacts);
    }

    /**
     * Add the search result properties into their matching Multimaps for further process in creating
     * the matching deb packages.
     */
    private void mapProperties(AqlItem searchResult, RepoPath path, Multimap<RepoPath, String> pathToDist,
            Multimap<RepoPath, String> pathToComp, Multimap<RepoPath, String> pathToArch,
            Multimap<RepoPath, String> sha256) {
        // Assumes every AQL result row is an AqlBaseFullRowImpl. Any other type throws
        // ClassCastException.
        String propKey = ((AqlBaseFullRowImpl) searchResult).getKey();
        String propVal = ((AqlBaseFullRowImpl) searchResult).getValue();
        // A row without a property pair still counts as an artifact but adds no coordinate.
        if (propKey == null || propVal == null) {
            return;
        }
        // Keys other than the three coordinates and sha256 are ignored.
        if (propKey.equals(distPropName)) {
            pathToDist.put(path, propVal);
        } else if (propKey.equals(compPropName)) {
            pathToComp.put(path, propVal);
        } else if (propKey.equals(archPropName)) {
            pathToArch.put(path, propVal);
        } else if (propKey.equals(sha256Key)) {
            sha256.put(path, propVal);
        }
    }
}
