/*
 * Accepts paths ending in "manifest.json". The suffix has no leading separator, so a name like
 * "xmanifest.json" also matches. It offers no extensions for indexing, only the file name
 * "manifest.json".
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class DockerHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath repoPath) {
        return repoPath.getPath().endsWith("manifest.json");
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
