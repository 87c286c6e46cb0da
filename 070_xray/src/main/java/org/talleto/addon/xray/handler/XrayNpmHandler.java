/*
 * Claims items that NamingUtils recognizes as npm files by file name. It offers "tgz" as its only
 * index extension and leaves event building to the base handler.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class XrayNpmHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath itemPath) {
        // Only the file name is checked, so the folder the item sits in does not matter.
        return NamingUtils.isNpmFile(itemPath.getName());
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        return Sets.newHashSet("tgz");
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Collections.emptySet();
    }
}
