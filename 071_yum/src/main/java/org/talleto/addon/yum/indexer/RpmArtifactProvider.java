/*
 * Finds the .rpm files under a repository path with a single eager AQL query and wraps each row as
 * an ArtifactoryRpmArtifact. getRpmArtifacts builds an AND clause on repository key, file type and
 * name. It then narrows that clause by depth and path under the root and keeps only the fields the
 * row mapper reads. toRpmArtifact rebuilds a file info from each row and hands it on with the same
 * root, so the artifacts report paths relative to that root.
 */
package org.talleto.addon.yum.indexer;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.model.xstream.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.spring.InternalArtifactoryContext;
import org.jalrenor.metadata.api.ArtifactProvider;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpmArtifactProvider implements ArtifactProvider<RpmArtifact> {

    private static final Logger log = LoggerFactory.getLogger(RpmArtifactProvider.class);

    private InternalArtifactoryContext context;
    /**
     * Its repository key picks the repository to search, and its path bounds the search. It is
     * also passed to every artifact built.
     */
    private RepoPath repoRoot;

    public RpmArtifactProvider(InternalArtifactoryContext context, RepoPath repoRoot) {
        this.context = context;
        this.repoRoot = repoRoot;
    }

    @Override
    public Collection<RpmArtifact> getArtifacts() {
        return getRpmArtifacts();
    }

    private Set<RpmArtifact> getRpmArtifacts() {
        AqlService aqlService = context.beanForType(AqlService.class);
        log.debug("Searching for Rpm artifacts for indexing");
        AqlBase.AndClause<AqlApiItem> and = AqlApiItem.and(AqlApiItem.repo().equal(repoRoot.getRepoKey()),
                AqlApiItem.type().equal(AqlItemTypeEnum.file.signature),
                AqlApiItem.name().matches("*.rpm")
        );
        // Both narrowing clauses are appended to the same AND before the query is built, so every
        // criterion must hold together.
        filterByDepth(repoRoot, and);
        filterByPath(repoRoot, and);

        // Starting from empty results and including only these fields covers what toRpmArtifact
        // reads: repo, path and name for the location, both sha1 values for the checksum, plus
        // modification time and size.
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(and)
                .include(AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name(), AqlApiItem.type(),
                        AqlApiItem.sha1Actual(), AqlApiItem.sha1Orginal(), AqlApiItem.modified(), AqlApiItem.size());

        AqlEagerResult<AqlItem> results = aqlService.executeQueryEager(query);
        log.debug("Found {} Rpm artifacts for indexing", results.getSize());
        // Rows are mapped in the stream and gathered into a set; the count logged above is the raw
        // row count.
        return results.getResults().stream().map(toRpmArtifact).collect(Collectors.toSet());
    }

    /**
     * The element count always comes from repoRoot's path, not from the argument. At the root,
     * depth is compared with >=; below it, with >. Example: root "a/b" has two elements, giving
     * depth > 2.
     */
    private void filterByDepth(RepoPath repoPath, AqlBase.AndClause<AqlApiItem> and) {
        int length = PathUtils.getPathElements(repoRoot.getPath()).length;
        if (repoPath.isRoot()) {
            and.append(AqlApiItem.depth().greaterEquals(length));
            log.debug("Added AND clause to the artifact search query: AND depth>={}", length);
        } else {
            and.append(AqlApiItem.depth().greater(length));
            log.debug("Added AND clause to the artifact search query: AND depth>{}", length);
        }
    }

    /**
     * Nothing is added at the root. Otherwise an item's folder must equal the root path or lie
     * under it. Example: for "a/b", items in "a/b" and "a/b/c" match, but "a/bc" does not.
     */
    private void filterByPath(RepoPath repoPath, AqlBase.AndClause<AqlApiItem> and) {
        if (!repoPath.isRoot()) {
            AqlBase.CriteriaClause<AqlApiItem> equal = AqlApiItem.path().equal(repoPath.getPath());
            AqlBase.CriteriaClause<AqlApiItem> matches = AqlApiItem.path().matches(repoPath.getPath() + "/*");
            and.append(AqlApiItem.or(equal, matches));
            log.debug("Added OR clause to the artifact search query: AND (node_path='{}' OR node_path like '{}/*')",
                    repoPath.getPath(), repoPath.getPath());
        }
    }

    /**
     * AQL reports "." as the folder of items at the repository root, so those get the bare name.
     * Otherwise, for example, path "x86_64" and name "foo.rpm" give "x86_64/foo.rpm".
     */
    private final Function<AqlItem, RpmArtifact> toRpmArtifact = input -> {
        RepoPath repoPath;
        String path = input.getPath();
        if (StringUtils.equals(path, ".")) {
            repoPath = RepoPathFactory.create(input.getRepo(), input.getName());
        } else {
            repoPath = RepoPathFactory.create(input.getRepo(), path + "/" + input.getName());
        }
        FileInfoImpl fileInfo = new FileInfoImpl(repoPath);
        Set<ChecksumInfo> checksumSet = Sets.newHashSet();
        // Only a sha1 entry is set, carrying both the original and the actual value from the row.
        checksumSet.add(new ChecksumInfo(ChecksumType.sha1, input.getOriginalSha1(), input.getActualSha1()));
        fileInfo.setChecksums(checksumSet);
        fileInfo.setLastModified(input.getModified().getTime());
        fileInfo.setSize(input.getSize());

        // Passing repoRoot makes the artifact's relative path strip the root directory.
        return new ArtifactoryRpmArtifact(context, repoRoot, fileInfo);
    };

}
