/*
 * Accepts any path ending in ".tar.gz", the same test BowerHandler makes.
 * potentialExtensionsForIndex returns only "tar.gz" and potentialArtifactNamesForIndex an empty
 * set.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class PypiHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath repoPath) {
        return repoPath.getPath().endsWith(".tar.gz");
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        return Sets.newHashSet("tar.gz");
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Collections.emptySet();
    }

}
