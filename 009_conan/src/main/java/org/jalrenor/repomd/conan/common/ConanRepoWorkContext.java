package org.jalrenor.repomd.conan.common;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.cache.ConanMetadataCache;
import org.jalrenor.repomd.conan.v2.index.ConanIndexConstants;
import org.jalrenor.repomd.conan.v2.index.ConanIndexReader;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

/**
 * The Conan work context of a repository that is worked on through the repository service: the handlers and the
 * indexer of the first API run over {@link #repo(RepoWorkContext, RepoService)}.
 */
public class ConanRepoWorkContext implements ConanWorkContext {
    /**
     * Parameter of the context: the URL of the repository's Conan API, where files are handed out.
     */
    public static final String BASE_URL_PARAM = "BASE_URL_PARAM";

    private final RepoWorkContext context;
    private Repo<ConanWorkContext> repo;

    private ConanRepoWorkContext(RepoWorkContext context) {
        this.context = context;
    }

    /**
     * The repository of the context, as the handlers of the first API work on it.
     */
    public static Repo<ConanWorkContext> repo(RepoWorkContext context, RepoService repoService) {
        ConanRepoWorkContext conanContext = new ConanRepoWorkContext(context);
        conanContext.repo = repoService.repo(context.getRepoKey(), conanContext);
        return conanContext.repo;
    }

    @Override
    public String getBaseURL() {
        return (String) context.getParam(BASE_URL_PARAM);
    }

    @Nonnull
    @Override
    public ArtifactAttributesProvider getArtifactAttributesProvider() {
        return artifact -> artifact.getMd5();
    }

    @Override
    public boolean isChecksumDeploySupported() {
        return true;
    }

    /**
     * The package folders of "user/name/version/channel/{@literal *}/package/packageId" that exist, one a recipe
     * revision of the recipe's revisions index.
     */
    @Nonnull
    @Override
    public List<String> getPackageRemovalPathCandidates(String packageRootWithAnyRRevPath) {
        String recipePath = StringUtils.substringBefore(packageRootWithAnyRRevPath, "/*/");
        String packagePath = StringUtils.substringAfter(packageRootWithAnyRRevPath, "/*/");
        ConanRevisionsList revisions = new ConanIndexReader(repo).readFromIndexJson(recipePath + "/" + ConanIndexConstants.INDEX_FILE);
        if (revisions == null) {
            return new ArrayList<>();
        }
        return revisions.getRevisions().stream()
                .map(revision -> String.join("/", recipePath, revision.getRevision(), packagePath))
                .filter(repo::exists)
                .collect(Collectors.toList());
    }

    @Override
    public ConanMetadataCache getConanMetadataCache() {
        return null;
    }

    /**
     * A revision's timestamp is written again by every upload into it.
     */
    @Override
    public long overrideTimestampOlderThan() {
        return 0;
    }

    @Override
    public String getContextPath() {
        return context.getContextPath();
    }

    @Override
    public void setSystem() {
        context.setSystem();
    }

    @Override
    public void unsetSystem() {
        context.unsetSystem();
    }
}
