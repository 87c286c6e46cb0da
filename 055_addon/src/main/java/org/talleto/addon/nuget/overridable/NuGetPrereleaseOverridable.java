/*
 * Decides whether a file in a local repository may be overwritten, answering true only in NuGet
 * repositories and only for prerelease packages. Valid module info decides through its integration
 * flag; otherwise a file-name heuristic applies.
 */
package org.talleto.addon.nuget.overridable;

import java.util.regex.Pattern;

import org.talleto.api.module.ModuleInfo;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.local.LocalNonCacheOverridable;
import org.jalrenor.client.util.PathUtils;

public class NuGetPrereleaseOverridable implements LocalNonCacheOverridable {

    private static final String EXTENSION = ".nupkg";
    private static final Pattern PRE_RELEASE_PATTERN = Pattern.compile("[0-9]+-[a-zA-Z]+");

    @Override
    public boolean isOverridable(LocalRepo repo, String path) {
        return isPrerelease(repo, path);
    }

    private boolean isPrerelease(LocalRepo repo, String path) {
        boolean nuGetSupport = repo.getDescriptor().getType().equals(RepoType.NuGet);
        if (!nuGetSupport) {
            return false;
        }
        ModuleInfo info = repo.getItemModuleInfo(path);
        if (info.isValid()) {
            return info.isIntegration();
        }
        return isNuGetPreReleaseHeuristic(path);
    }

    /**
     * Example: "foo.1.0.0-beta.nupkg" leaves "foo.1.0.0-beta", whose last dot segment "0-beta"
     * holds a hyphen, so true; "foo.1.0.0.nupkg" ends in "0", so false.
     */
    private boolean isNuGetPreReleaseHeuristic(String path) {
        String fileName = PathUtils.getFileName(path);
        if (!fileName.endsWith(EXTENSION)) {
            return false;
        }

        String trimExtension = fileName.replace(EXTENSION, "");
        if (trimExtension.contains(".")) {
            String check = trimExtension.substring(trimExtension.lastIndexOf('.') + 1, trimExtension.length());
            return check.contains("-");
        }
        // Names without dots fall back to a run of digits, a hyphen and letters, e.g. "foo1-beta"
        // matches.
        return PRE_RELEASE_PATTERN.matcher(trimExtension).find();
    }
}
