/*
 * Accepts a path when any of six tests matches: a "manifest.json" suffix, an archive MIME type, an
 * npm or NuGet file name, or a ".rpm" or ".deb" suffix. It offers "manifest.json" as its only file
 * name for indexing, and a fixed set of extensions together with the configured archive
 * extensions.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import org.talleto.common.ArtifactoryHome;
import org.talleto.mime.MimeType;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

/**
 * Handles any of the supported artifact kinds: manifests, archives, npm, NuGet, rpm and deb packages
 */
@Component
public class GenericHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath repoPath) {
        MimeType mimeType = NamingUtils.getMimeType(repoPath.getName());
        return repoPath.getPath().endsWith("manifest.json") ||
                mimeType.isArchive() ||
                NamingUtils.isNpmFile(repoPath.getName()) ||
                NamingUtils.isNuPkgFile(repoPath.getName()) ||
                repoPath.getPath().endsWith(".rpm") ||
                repoPath.getPath().endsWith(".deb");
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        // Starts from tgz, nupkg, rpm and deb and adds each configured archive extension. Because
        // the result is a set, an extension that is also in the archive list appears only once.
        HashSet<String> extensions = Sets.newHashSet("tgz", "nupkg", "rpm", "deb");
        ArtifactoryHome.get().getMimeTypes().getArchiveExtensions().forEach(e -> extensions.add(e));
        return extensions;
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Sets.newHashSet("manifest.json");
    }
}
