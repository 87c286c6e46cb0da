// Stand-in for the server core: a release bundles repository, a local repository that keeps the artifacts of stored
// release bundles (under <name>/<version>/), accepting the paths its include/exclude patterns let in.
package org.talleto.repo;

import java.util.Arrays;

import org.jalrenor.common.PathMatcher;
import org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor;

public class ReleaseBundlesRepo extends LocalRepo {

    public ReleaseBundlesRepo(ReleaseBundlesRepoDescriptor descriptor) {
        super(descriptor);
    }

    public boolean accepts(RepoPath repoPath) {
        String includes = getDescriptor().getIncludesPattern() == null ? "**/*" : getDescriptor().getIncludesPattern();
        String excludes = getDescriptor().getExcludesPattern() == null ? "" : getDescriptor().getExcludesPattern();
        return Arrays.stream(includes.split("\\s*,\\s*")).anyMatch(p -> PathMatcher.matches(p, repoPath.getPath()))
                && Arrays.stream(excludes.split("\\s*,\\s*")).filter(p -> !p.isEmpty())
                .noneMatch(p -> PathMatcher.matches(p, repoPath.getPath()));
    }
}
