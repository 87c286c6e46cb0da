package org.talleto.addon.bower.git;

import com.google.common.collect.Iterables;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;

/**
 * Find a Git ref which matches given range filter
 *
 */
public class GitRefsMatcher {

    /**
     * Tags are searched before branches, so a tag wins over a branch of the same name. Returns
     * null when neither matches.
     */
    public static GitRef match(GitRefs gitRefs, final String range) {
        // 1. check the tags first
        GitRef ref = Iterables.tryFind(gitRefs.tags, tag -> StringUtils.equals(range, tag.name)).orNull();
        // 2. check branches
        if (ref == null) {
            ref = Iterables.tryFind(gitRefs.branches, branch -> StringUtils.equals(range, branch.name)).orNull();
        }
        return ref;
    }
}
