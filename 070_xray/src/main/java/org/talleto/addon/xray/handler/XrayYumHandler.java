/*
 * Claims any item whose full path ends in ".rpm". It offers "rpm" as its only index extension,
 * with no exact artifact names, and uses the base handler's event building unchanged.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class XrayYumHandler extends XrayBaseHandler {


    @Override
    public boolean handles(RepoPath itemPath) {
        // The check is case-sensitive, so ".RPM" does not match.
        return itemPath.getPath().endsWith(".rpm");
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
