/*
 * Uses the same full-path ".tar.gz" rule as the Bower handler, so both claim exactly the same
 * items. Its only index extension is "tar.gz", and it has no exact artifact names.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class XrayPypiHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath itemPath) {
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
