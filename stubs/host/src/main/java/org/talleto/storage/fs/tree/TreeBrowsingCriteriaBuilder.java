// Stand-in for the server core: builds the filter of a tree walk (the repository's include/exclude patterns, the
// current user's read permission).
package org.talleto.storage.fs.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalrenor.common.PathMatcher;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ArtifactoryProperties;
import org.talleto.fs.ItemInfo;

public class TreeBrowsingCriteriaBuilder {

    private final List<ItemNodeFilter> filters = new ArrayList<>();

    /**
     * Files must pass the repository's patterns (settings repo.<key>.includesPattern, default all, and
     * repo.<key>.excludesPattern, default none; comma-separated Ant patterns); folders are always walked.
     */
    public TreeBrowsingCriteriaBuilder applyRepoIncludeExclude() {
        filters.add(item -> {
            if (item.isFolder()) {
                return true;
            }
            ArtifactoryProperties settings = ArtifactoryHome.get().getArtifactoryProperties();
            String key = item.getRepoPath().getRepoKey();
            String path = item.getRepoPath().getPath();
            String includes = settings.getProperty("repo." + key + ".includesPattern", "**/*");
            String excludes = settings.getProperty("repo." + key + ".excludesPattern", "");
            return Arrays.stream(includes.split("\\s*,\\s*")).anyMatch(pattern -> PathMatcher.matches(pattern, path))
                    && Arrays.stream(excludes.split("\\s*,\\s*")).filter(pattern -> !pattern.isEmpty())
                    .noneMatch(pattern -> PathMatcher.matches(pattern, path));
        });
        return this;
    }

    /**
     * Only what the current user may read.
     */
    public TreeBrowsingCriteriaBuilder applySecurity() {
        filters.add(item -> ContextHelper.get().beanForType(AuthorizationService.class).canRead(item.getRepoPath()));
        return this;
    }

    /**
     * The stand-in caches nothing.
     */
    public TreeBrowsingCriteriaBuilder cacheChildren(boolean cacheChildren) {
        return this;
    }

    public ItemNodeFilter build() {
        List<ItemNodeFilter> all = new ArrayList<>(filters);
        return (ItemInfo item) -> all.stream().allMatch(filter -> filter.accepts(item));
    }
}
