/*
 * Accepts paths ending in ".rpm". The suffix test is case-sensitive, so ".RPM" does not match. It
 * offers "rpm" as its only extension for indexing and names no files.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class YumHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath repoPath) {
        return repoPath.getPath().endsWith(".rpm");
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        return Sets.newHashSet("rpm");
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Collections.emptySet();
    }
}
