/*
 * Accepts a file when NamingUtils reports its name as an npm file; only the name is checked, not
 * the full path. It offers "tgz" as its single extension for indexing and no file names.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class NpmHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath repoPath) {
        return NamingUtils.isNpmFile(repoPath.getName());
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
