/*
 * Accepts a file when NamingUtils finds an archive MIME type for its name or reports the name as a
 * jar variant. For indexing it offers each archive extension in the global ArtifactoryHome MIME
 * configuration, copied into a new set on each call, and no file names.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.talleto.common.ArtifactoryHome;
import org.talleto.mime.MimeType;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class GavHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath repoPath) {
        MimeType mimeType = NamingUtils.getMimeType(repoPath.getName());
        return mimeType.isArchive() || NamingUtils.isJarVariant(repoPath.getName());
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        HashSet<String> extensions = Sets.newHashSet();
        ArtifactoryHome.get().getMimeTypes().getArchiveExtensions().forEach(e -> extensions.add(e));
        return extensions;
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Collections.emptySet();
    }
}
