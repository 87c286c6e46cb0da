package org.talleto.addon.nuget;

import org.talleto.addon.Addon;
import org.talleto.nuget.NuMetaData;
import org.talleto.repo.RepoPath;

/**
 * The NuGet add-on as the UI asks it: the metadata of a package file.
 */
public interface UiNuGetAddon extends Addon {

    NuMetaData getNutSpecMetaData(RepoPath nuGetRepoPath);
}
