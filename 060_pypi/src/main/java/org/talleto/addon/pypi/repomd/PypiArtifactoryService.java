/*
 * Answers PyPI metadata requests against one repository. Property searches return the readable
 * matching files as PypiArtifactoryArtifact objects, and a second AQL query then adds their
 * pypi.requires.python and pypi.yanked values. Checksum paths are served through an internal
 * download instead of the base read. Setting an attribute to null deletes that property key rather
 * than storing a value.
 */
package org.talleto.addon.pypi.repomd;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpStatus;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoItemRow;
import org.talleto.md.Properties;
import org.talleto.mime.NamingUtils;
import org.talleto.model.xstream.fs.FileInfoImpl;
import org.talleto.model.xstream.fs.ItemInfoImpl;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.InternalCapturingResponse;
import org.talleto.util.StringInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.pypi.PypiWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiArtifactoryService extends ArtifactoryService<PypiWorkContext> {

    private static final Logger log = LoggerFactory.getLogger(PypiArtifactoryService.class);

    public PypiArtifactoryService(PypiWorkContext context, String repoKey) {
        super(context, repoKey);
    }

    /**
     * Uses the base class's property lookup; a blacked-out repo returns an empty list without
     * running either query.
     */
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        if (isRepoBlackedOut()) {
            return Lists.newArrayList();
        }
        return collectArtifacts(properties, false);
    }

    /**
     * Same flow as findArtifacts but with the base class's any-property lookup.
     */
    public Iterable<Artifact> findArtifactsByAnyProperty(Map<String, String> properties) {
        if (isRepoBlackedOut()) {
            return Lists.newArrayList();
        }
        return collectArtifacts(properties, true);
    }

    @Override
    public void setAttribute(String path, String key, Object value) {
        // A null value removes every value under key and writes the properties back; if the path
        // has no properties nothing is written, and null never reaches the base setter.
        if (value == null) {
            Properties properties = propertiesService.getProperties(repoPath(path));
            if (!properties.isEmpty()) {
                properties.removeAll(key);
                propertiesService.setProperties(repoPath(path), properties, true);
            }
            return;
        }
        super.setAttribute(path, key, value);
    }

    @Override
    public InputStream read(String path) {
        // Checksum paths bypass the base read and are fetched by an internal download; see
        // readChecksum.
        if (NamingUtils.isChecksum(path)) {
            return readChecksum(path);
        }
        return super.read(path);
    }

    private Iterable<Artifact> collectArtifacts(Map<String, String> properties, boolean isByAnyPropertySearch) {
        // The timing covers both the basic lookup and the enrichment query.
        long queryStart = System.currentTimeMillis();
        // collect artifacts with basic info. Key=ItemId, Value=PypiArtifactoryArtifact
        Map<Long, PypiArtifactoryArtifact> artifactsMap = collectArtifactsBasicInfo(properties, isByAnyPropertySearch);
        // append more data: Required-Python and yanked property.
        if (!artifactsMap.isEmpty()) {
            // Skipped when nothing matched or the user can read none of the files, saving the
            // second query.
            appendRequiredPythonAndYankedData(properties, artifactsMap);
        }
        log.debug("PyPI AQL searches took {}ms", (System.currentTimeMillis() - queryStart));
        // The list follows the map's value order, which Collectors.toMap does not specify.
        return new ArrayList<Artifact>(artifactsMap.values());
    }

    private Map<Long, PypiArtifactoryArtifact> collectArtifactsBasicInfo(Map<String, String> properties, boolean isByAnyPropertySearch) {
        List<FileInfoImpl> artifacts;
        if (isByAnyPropertySearch) {
            artifacts = findFilesInfoByAnyProperty(properties);
        } else {
            artifacts = findFilesInfoByProperty(properties);
        }
        // Files the current user cannot read are dropped before keying by item id; toMap has no
        // merge function, so two entries with the same id would throw IllegalStateException.
        return artifacts
                .stream()
                .filter(input -> authorizationService.canRead(input.getRepoPath()))
                .collect(Collectors.toMap(ItemInfoImpl::getId, PypiArtifactoryArtifact::new));
    }

    private void appendRequiredPythonAndYankedData(Map<String, String> properties, Map<Long, PypiArtifactoryArtifact> artifactsMap) {
        AqlApiItem aqlQuery = buildAqlQueryForRequiredPythonAndYanked(properties);
        // The lazy result is closed by try-with-resources even when a row fails to map.
        try (AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(aqlQuery)) {
            AqlLazyObjectResultStreamer<FileInfoItemRow> streamer = new AqlLazyObjectResultStreamer<>(result, FileInfoItemRow.class);
            FileInfoItemRow row;
            while ((row = streamer.getRow()) != null) {
                // Rows are matched back to artifacts by item id; each row carries one property key
                // and value.
                PypiArtifactoryArtifact artifact = artifactsMap.get(row.getItemId());
                if (artifact != null) {
                    // If an item has several values for a key, the last row read wins.
                    if ("pypi.yanked".equals(row.getPropKey())) {
                        artifact.setYanked(row.getPropVal());
                    } else if ("pypi.requires.python".equals(row.getPropKey())) {
                        artifact.setRequiresPython(row.getPropVal());
                    }
                } else {
                    // Ids missing from the map, for example files the user cannot read, are only
                    // traced.
                    log.trace("Found '{}' data for an artifact that user has no access to: {}", row.getPropKey(), row.getPath());
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the search still returns the artifacts with
            // whatever values were set before the error.
            log.error("Failed to append {} and {} AQL results to PyPI artifacts: {}",
                    "pypi.requires.python", "pypi.yanked", e.getMessage());
            log.trace("Query was: {}", aqlQuery.toNative(0));
            log.debug("", e);
        }
    }

    private AqlApiItem buildAqlQueryForRequiredPythonAndYanked(Map<String, String> properties) {
        AqlBase.AndClause and = AqlApiItem.and();
        // Example: properties {pypi.name: foo} build repo = this repo AND pypi.name matches foo
        // AND (key is pypi.requires.python OR key is pypi.yanked).
        and.append(AqlApiItem.repo().equal(getId()));

        // add the properties's additional AQL filters as regular "and" clauses
        for (String key : properties.keySet()) {
            String value = properties.get(key);
            and.append(AqlApiItem.property().property(key, AqlComparatorEnum.matches, value));
        }

        AqlBase.OrClause or = AqlApiItem.or();
        // The loop still checks each row's key and ignores any other.
        or.append(AqlApiItem.propertyResultFilter(AqlApiItem.property().key().equal("pypi.requires.python")));
        or.append(AqlApiItem.propertyResultFilter(AqlApiItem.property().key().equal("pypi.yanked")));

        and.append(or);

        return AqlApiItem.create()
                .filter(and)
                .include(AqlApiItem.property().key(), AqlApiItem.property().value());
    }

    private InputStream readChecksum(String path) {
        DownloadService downloadService = ContextHelper.get().beanForType(DownloadService.class);
        // Redirects are disabled, so a redirecting response has a non-200 status and yields null.
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestDisableRedirect(RepoPathFactory.create(getId(), path));
        InternalCapturingResponse res = new InternalCapturingResponse();
        try {
            downloadService.process(req, res);
        } catch (IOException e) {
            log.warn("Could not download PyPI checksum file repo '{}' and path '{}'", getId(), path);
            // Callers get null both on an I/O failure and on a non-200 status; only the I/O
            // failure is logged.
            return null;
        }
        if (res.getStatus() != HttpStatus.SC_OK) {
            return null;
        }
        // The whole response body is captured as a string before being wrapped as a stream.
        return new StringInputStream(res.getResultAsString());
    }
}
