/*
 * Serves Composer REST requests against a local repository. Downloads are handed straight to the
 * repository. Root and per-package metadata are read as JSON from stored files, and their relative
 * URLs are rewritten to point through this server's api/composer path for the repository. Each
 * metadata read turns on the work context's system flag and turns it off again in a finally block,
 * and any read or parse failure ends in a 404. Search runs an AQL property query, groups the
 * returned rows by item and returns each item's name and description with a total count.
 */
package org.talleto.addon.composer.repo;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.time.DateFormatUtils;
import org.talleto.addon.composer.helpers.ComposerHttpUtils;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiProperty;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlProperty;
import org.talleto.aql.result.rows.FullRow;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.composer.context.ComposerWorkContext;
import org.jalrenor.repomd.composer.model.ComposerPackagesMetadata;
import org.jalrenor.repomd.composer.model.ComposerRootMetadata;
import org.jalrenor.repomd.composer.model.ComposerSearchModel;
import org.jalrenor.repomd.composer.rest.ComposerRequestContext;
import org.jalrenor.repomd.composer.rest.handler.ComposerRepoHandler;
import org.jalrenor.repomd.composer.util.ComposerUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComposerLocalRepoHandler implements ComposerRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(ComposerRepoHandler.class);

    @Autowired
    private AqlService aqlService;

    public Response downloadPackage(Repo<ComposerWorkContext> repo, String path, ComposerRequestContext context) {
        DownloadContext downloadContext = new DownloadContext(path, context.httpHeaders);
        downloadContext.header("artifactory.disableRedirect", "false");
        return repo.download(downloadContext);
    }

    public Response downloadVcsPackage(Repo<ComposerWorkContext> repo, String userOrg, String packageRepo,
            String ext, String commit, ComposerRequestContext context) {
        return null;
    }

    /**
     * Give the root composer metadata by reading the repository's root metadata file
     */
    public Response getRootMetadata(Repo<ComposerWorkContext> repo, ComposerRequestContext context) {
        log.debug("Attempting to read root for repository: {}", repo.getId());
        try {
            // The system flag stays set only for the duration of this read; the finally block
            // clears it even when reading or JSON mapping throws.
            repo.getWorkContext().setSystem();
            InputStream inputStream = repo.read(ComposerUtils.getRootMetadataPath());
            ComposerRootMetadata rootMetadata =
                    getObjectMapper().readValue(inputStream, ComposerRootMetadata.class);

            // Only the lazy provider URL and the search URL are rewritten; if either field is null
            // it is left as it is.
            if (rootMetadata != null) {
                if (rootMetadata.providerLazyUrl != null) {
                    rootMetadata.providerLazyUrl = modifyBaseUrl(repo, rootMetadata.providerLazyUrl);
                }
                if (rootMetadata.search != null) {
                    rootMetadata.search = modifyBaseUrl(repo, rootMetadata.search);
                }
            }
            return Response.ok().entity(rootMetadata).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (IOException | RuntimeException e) {
            String msg = "Unable to retrieve the repository metadata for: '" +
                    repo.getId() + "'.";
            log.error(msg + (e.getMessage() != null ? " " + e.getMessage() : ""));
            log.debug(msg, e);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
        // Reached only after an exception was caught and logged at error level; the client then
        // gets a bare 404.
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    public Response getPackageMetadata(Repo<ComposerWorkContext> repo, String namespace, String packageName,
            ComposerRequestContext context) {
        // For namespace "acme" and package "logger", ComposerUtils receives "acme/logger" and
        // builds the metadata file path from it.
        String packageMetadataPath = ComposerUtils.getPackageMetadataPath(namespace + "/" + packageName);
        try {
            repo.getWorkContext().setSystem();
            log.debug("Attempting to read composer metadata from: {}", packageMetadataPath);
            Artifact artifact = repo.artifact(packageMetadataPath);
            // A missing metadata artifact skips the try body's return and falls through to the 404
            // below.
            if (artifact != null) {
                // Handles a conditional request: when the client's copy is not older than the
                // artifact's last-modified time, 304 is returned before the file content is read.
                if (!ComposerHttpUtils.isResourceModified(context.httpRequest, artifact.getLastModified())) {
                    return Response.status(Response.Status.NOT_MODIFIED).build();
                }
                InputStream inputStream = repo.read(packageMetadataPath);
                log.trace("Mapping JSON metadata to model");
                ComposerPackagesMetadata metadata = getObjectMapper().readValue(inputStream, ComposerPackagesMetadata.class);
                // Rewrites every version's dist URL so that downloads are routed back through this
                // handler's repository path.
                transformMetadata(repo, metadata);
                // The Last-Modified header is formatted in GMT with an English locale.
                return Response.ok().entity(metadata).type(MediaType.APPLICATION_JSON_TYPE).header(HttpHeaders.LAST_MODIFIED,
                        DateFormatUtils.format(new Date(artifact.getLastModified()), "EEE, dd MMM yyyy HH:mm:ss zzz",
                                TimeZone.getTimeZone("GMT"), Locale.US)).build();
            }
        } catch (IOException | RuntimeException e) {
            String msg = "Unable to get Composer metadata for package '" +
                    namespace + "/" + packageName + "'.";
            // A package that cannot be read is logged only at debug level, with the stack trace at
            // trace level, because a missing package is a normal outcome here.
            log.debug(msg + (e.getMessage() != null ? " " + e.getMessage() : ""));
            log.trace(msg, e);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    private void transformMetadata(Repo<ComposerWorkContext> repo, ComposerPackagesMetadata metadata) {
        log.debug("Transforming Composer metadata dist urls");
        if (metadata != null) {
            // Visits every version of every package; a version with no dist, or a dist with no
            // url, is left unchanged.
            metadata.packages.forEach((pkgName, pkgData) -> pkgData.getVersions().forEach((verName, verData) -> {
                if (verData.dist != null && verData.dist.url != null) {
                    String urlToChange = verData.dist.url;
                    verData.dist.url = modifyBaseUrl(repo, urlToChange);
                }
            }));
        }
    }

    private String modifyBaseUrl(Repo<ComposerWorkContext> repo, String urlToChange) {
        String modifiedUrl = Joiner.on("/").join(PathUtils.trimTrailingSlashes(repo.getWorkContext().
                getBaseUrl()), "api/composer", repo.getId(), urlToChange);
        return modifiedUrl;
    }

    private ObjectMapper getObjectMapper() {
        // A new mapper is built on each call. Unknown JSON properties are ignored so that stored
        // metadata with extra fields still maps onto the model classes.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper;
    }

    @Override
    public Response search(Repo<ComposerWorkContext> repo, String query, String type, int page,
            ComposerRequestContext composerRequestContext) {
        log.debug("Searching for query: {}, type: {}, page:{}", query, type, page);
        ComposerSearchModel searchResult = new ComposerSearchModel();
        // Results are gathered in a HashSet, so the order of the returned array does not follow
        // the AQL sort order.
        Set<ComposerSearchModel.SinglePackageSearchResult> tmpResult = Sets.newHashSet();
        AqlApiProperty aqlQuery = getSearchAqlQuery(query, repo.getId());
        Map<Long, Map<String, String>> results = getSearchResultMapFromQuery(aqlQuery);
        // When nothing matches, an empty array is set, so the total below becomes 0 rather than
        // the results being null.
        if (results != null && !results.isEmpty()) {
            results.forEach((nodeId, props) -> {
                ComposerSearchModel.SinglePackageSearchResult pkgResult =
                        new ComposerSearchModel.SinglePackageSearchResult();
                // An item that has only one of the two properties gets null for the missing name
                // or description.
                pkgResult.setName(props.get("composer.name"));
                pkgResult.setDescription(props.get("composer.description"));
                tmpResult.add(pkgResult);
            });
            searchResult.setResults(
                    tmpResult.toArray(new ComposerSearchModel.SinglePackageSearchResult[tmpResult.size()]));
        } else {
            searchResult.setResults(new ComposerSearchModel.SinglePackageSearchResult[0]);
        }
        searchResult.setTotal(searchResult.getResults() != null ? searchResult.getResults().length : 0);
        return Response.ok().entity(searchResult).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    private Map<Long, Map<String, String>> getSearchResultMapFromQuery(AqlApiProperty aqlQuery) {
        log.debug("Performing the search internally");
        AqlEagerResult<AqlProperty> results = aqlService.executeQueryEager(aqlQuery);
        HashMap<Long, Map<String, String>> aggregatedMap = Maps.newHashMap();
        results.getResults().forEach(result -> {
            // Each row is cast to FullRow to read its node id; the query includes item id so that
            // rows can be grouped per item.
            FullRow aqlRow = (FullRow) result;
            Long nodeId = aqlRow.getNodeId();
            // Groups rows by node id, keeping the first value seen for each key. For example, rows
            // (7, composer.name, "a/b") and (7, composer.description, "x") become {7:
            // {composer.name: "a/b", composer.description: "x"}}.
            Map<String, String> idFromMap = aggregatedMap.get(nodeId);
            if (idFromMap == null) {
                HashMap<String, String> prop = Maps.newHashMap();
                prop.put(result.getKey(), result.getValue());
                aggregatedMap.put(nodeId, prop);
            } else {
                idFromMap.putIfAbsent(result.getKey(), result.getValue());
            }
        });
        return aggregatedMap;
    }

    private AqlApiProperty getSearchAqlQuery(String query, String repoKey) {
        // Builds a filter for items in this repository whose composer.name matches any of the
        // search terms, returns only the composer.name and composer.description properties with
        // their key, value and item id, and sorts by key in descending order.
        return AqlApiProperty.createWithEmptyResults()
                .filter(AqlApiProperty.and(AqlApiProperty.item().repo().equal(repoKey),
                        AqlApiProperty.or(getOrCriteriaFromUserInput(query)),
                        AqlApiProperty.propertyResultFilter(
                                AqlApiProperty.or(AqlApiProperty.key().equal("composer.description"),
                                        AqlApiProperty.key().equal("composer.name"))))).include(
                        AqlApiProperty.key(),
                        AqlApiProperty.value(),
                        AqlApiProperty.item().itemId()).addSortElement(AqlApiProperty.key()).desc();
    }

    private AqlBase.OrClause<AqlApiProperty> getOrCriteriaFromUserInput(String query) {
        String[] textsToSearch;
        // A query containing "/" is split into terms, so "acme/logger" becomes the patterns
        // "*acme*" or "*logger*". String.split drops trailing empty parts, so "acme/" yields only
        // "*acme*", while "/x" also yields the pattern "**" from its leading empty part.
        if (query.contains("/")) {
            textsToSearch = query.split("/");
        } else {
            textsToSearch = new String[]{query};
        }
        AqlBase.OrClause<AqlApiProperty> orClause = AqlBase.or();
        for (String curr : textsToSearch) {
            orClause.append(
                    AqlApiProperty.property("composer.name", AqlComparatorEnum.matches, "*" + curr + "*"));
        }
        return orClause;
    }
}
