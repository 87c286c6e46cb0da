/*
 * Claims items whose file name maps to an archive MIME type or that NamingUtils counts as a jar
 * variant. For indexing it offers every archive extension in the MIME type configuration.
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
public class XrayGavHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath itemPath) {
        MimeType mimeType = NamingUtils.getMimeType(itemPath.getName());
        // Both checks use only the file name, not the folder path.
        if (mimeType.isArchive() || NamingUtils.isJarVariant(itemPath.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        // Builds a fresh HashSet on each call from the configuration current at that moment. A
        // caller can change the returned set without touching the configured extensions.
        HashSet<String> extensions = Sets.newHashSet();
        ArtifactoryHome.get().getMimeTypes().getArchiveExtensions().forEach(extension -> extensions.add(extension));
        return extensions;
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Collections.emptySet();
    }
}
