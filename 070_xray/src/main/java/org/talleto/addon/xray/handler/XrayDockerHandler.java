/*
 * Claims items whose path ends in "manifest.json". It is matched for indexing by exact file name,
 * not by extension, so its extension set is empty and its single artifact name is "manifest.json".
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class XrayDockerHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath itemPath) {
        // Any path ending in this text matches, including a file name such as "x-manifest.json".
        return itemPath.getPath().endsWith("manifest.json");
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        return Collections.emptySet();

    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Sets.newHashSet("manifest.json");
    }
}
