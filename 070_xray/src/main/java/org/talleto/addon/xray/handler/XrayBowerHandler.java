/*
 * Claims any item whose full path ends in ".tar.gz" and lists "tar.gz" as its only index
 * extension, with no exact artifact names. Event building comes unchanged from the base handler.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class XrayBowerHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath itemPath) {
        // The match is case-sensitive and uses the whole path, so "a.TAR.GZ" is not claimed.
        return itemPath.getPath().endsWith(".tar.gz");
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
