// Stand-in for the server core: property searches run as item queries on the repositories' stored files.
package org.talleto.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.util.AqlUtils;
import org.talleto.repo.service.InternalRepositoryService;

@Service
public class SearchServiceImpl implements InternalSearchService {

    @Autowired
    private AqlService aqlService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private org.talleto.build.InternalBuildService buildService;

    @Override
    public ItemSearchResults<PropertySearchResult> searchProperty(PropertySearchControls controls) {
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        if (!controls.getSelectedRepoForSearch().isEmpty()) {
            AqlBase.OrClause<AqlApiItem> repos = AqlBase.or();
            controls.getSelectedRepoForSearch().forEach(key -> repos.append(AqlApiItem.repo().equal(key)));
            and.append(repos);
        }
        for (Map.Entry<String, List<String[]>> property : controls.getProperties().entrySet()) {
            for (String[] value : property.getValue()) {
                and.append(value[0] == null ? AqlApiItem.property().key().equal(property.getKey())
                        : AqlApiItem.property().property(property.getKey(),
                        Boolean.parseBoolean(value[1]) ? AqlComparatorEnum.matches : AqlComparatorEnum.equals,
                        value[0]));
            }
        }
        List<PropertySearchResult> results = new ArrayList<>();
        aqlService.executeQueryEager(AqlApiItem.create().filter(and)).getResults().stream()
                .map(item -> repositoryService.getFileInfo(AqlUtils.fromAql(item)))
                .filter(Objects::nonNull)
                .forEach(info -> results.add(new PropertySearchResult(info)));
        int count = results.size();
        if (controls.isLimitSearchResults() && count > PropertySearchControls.MAX_RESULTS) {
            return new ItemSearchResults<>(new ArrayList<>(results.subList(0, PropertySearchControls.MAX_RESULTS)),
                    count);
        }
        return new ItemSearchResults<>(results, count);
    }

    /**
     * Each checksum must be the hexadecimal digits of its kind (40 for SHA-1, 64 for SHA-256, 32 for MD5); the files
     * of every repository's storage are compared by their content's checksums.
     */
    @Override
    public java.util.Set<org.talleto.repo.RepoPath> searchArtifactsByChecksum(
            org.talleto.api.search.artifact.ChecksumSearchControls controls)
            throws org.talleto.api.search.exception.InvalidChecksumException {
        for (Map.Entry<org.talleto.checksum.ChecksumType, String> checksum : controls.getChecksums().entrySet()) {
            int length = checksum.getKey() == org.talleto.checksum.ChecksumType.sha1 ? 40
                    : checksum.getKey() == org.talleto.checksum.ChecksumType.sha256 ? 64 : 32;
            if (checksum.getValue() == null || !checksum.getValue().matches("[0-9a-fA-F]{" + length + "}")) {
                throw new org.talleto.api.search.exception.InvalidChecksumException(
                        "Invalid " + checksum.getKey() + " checksum: " + checksum.getValue());
            }
        }
        java.util.Set<org.talleto.repo.RepoPath> results = new java.util.LinkedHashSet<>();
        for (org.talleto.aql.result.rows.AqlItem item : aqlService.executeQueryEager(AqlApiItem.create()).getResults()) {
            org.talleto.repo.RepoPath repoPath = AqlUtils.fromAql(item);
            boolean matches = controls.getSelectedRepoForSearch() == null
                    || controls.getSelectedRepoForSearch().contains(repoPath.getRepoKey());
            for (Map.Entry<org.talleto.checksum.ChecksumType, String> checksum : controls.getChecksums().entrySet()) {
                String actual;
                switch (checksum.getKey()) {
                    case sha1:
                        actual = item.getActualSha1();
                        break;
                    case sha256:
                        actual = item.getSha2();
                        break;
                    default:
                        org.talleto.fs.FileInfo info = repositoryService.getFileInfo(repoPath);
                        actual = info == null ? null : info.getMd5();
                }
                matches &= checksum.getValue().equalsIgnoreCase(actual);
            }
            if (matches) {
                results.add(repoPath);
            }
        }
        return results;
    }

    @Override
    public java.util.Set<org.talleto.build.BuildRun> findBuildsByArtifactChecksum(String sha1, String md5) {
        return buildService.findBuildsByArtifactChecksum(sha1, md5);
    }

    @Override
    public java.util.Set<org.talleto.build.BuildRun> findBuildsByDependencyChecksum(String sha1, String md5) {
        return buildService.findBuildsByDependencyChecksum(sha1, md5);
    }

    @Override
    public ItemSearchResults<org.talleto.api.search.artifact.ArtifactSearchResult> searchArtifacts(
            org.talleto.api.search.artifact.ArtifactSearchControls controls) {
        List<org.talleto.api.search.artifact.ArtifactSearchResult> results = new ArrayList<>();
        aqlService.executeQueryEager(AqlApiItem.create().filter(AqlApiItem.name().matches(controls.getQuery())))
                .getResults().stream()
                .map(item -> repositoryService.getFileInfo(AqlUtils.fromAql(item)))
                .filter(Objects::nonNull)
                .forEach(info -> results.add(new org.talleto.api.search.artifact.ArtifactSearchResult(info)));
        return new ItemSearchResults<>(results, results.size());
    }
}
