/*
 * Adds to the NuGet addon a reindex entry point that runs asynchronously and authenticates as the
 * system user.
 */
package org.talleto.addon.nuget;

import org.talleto.addon.NuGetAddon;
import org.talleto.api.repo.Async;

public interface InternalNuGetAddon extends NuGetAddon {

    @Async(authenticateAsSystem = true)
    void executeAsyncReindexNuPkgs();
}
