/*
 * Accepts any path ending in ".tar.gz"; potentialExtensionsForIndex gives only "tar.gz" and
 * potentialArtifactNamesForIndex an empty set. PypiHandler uses the same path test.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class BowerHandler extends XrayBaseHandler {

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
