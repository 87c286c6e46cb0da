/*
 * Claims items that NamingUtils recognizes as NuGet packages by file name. It offers "nupkg" as
 * its only index extension and leaves event building to the base handler.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class XrayNugetHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath itemPath) {
        // Only the file name is checked; the rest of the repo path plays no part.
        return NamingUtils.isNuPkgFile(itemPath.getName());
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        return Sets.newHashSet("nupkg");
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Collections.emptySet();
    }
}
