/*
 * Claims a broad set of items: "manifest.json" paths, archive MIME types, npm and NuGet files, and
 * ".rpm" and ".deb" paths. Its index lists match these checks: fixed extensions plus the
 * configured archive extensions, and "manifest.json" as the only exact name.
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

@Component
public class XrayGenericHandler extends XrayBaseHandler {

    @Override
    public boolean handles(RepoPath itemPath) {
        MimeType mimeType = NamingUtils.getMimeType(itemPath.getName());
        // The "manifest.json", ".rpm" and ".deb" tests look at the full path. The MIME, npm and
        // NuGet tests look only at the file name.
        if (itemPath.getPath().endsWith("manifest.json") || mimeType.isArchive() || NamingUtils.isNpmFile(itemPath
                .getName()) || NamingUtils.isNuPkgFile(itemPath.getName()) || itemPath.getPath().endsWith(".rpm") ||
                itemPath.getPath().endsWith(".deb")) {
            return true;
        }
        return false;
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        // The four fixed extensions are added first, and configured archive extensions are then
        // merged in. A duplicate is kept once because this is a set.
        HashSet<String> extensions = Sets.newHashSet("tgz", "nupkg", "rpm", "deb");
        ArtifactoryHome.get().getMimeTypes().getArchiveExtensions().forEach(extension -> extensions.add(extension));
        return extensions;
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Sets.newHashSet("manifest.json");
    }
}
