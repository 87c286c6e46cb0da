/*
 * Adds executeIndexing, run asynchronously and delayed until after commit.
 */
package org.talleto.addon.pypi;

import org.talleto.api.repo.Async;

public interface InternalPypiService extends PypiService {
    @Async(delayUntilAfterCommit = true)
    void executeIndexing(String repoKey);
}
