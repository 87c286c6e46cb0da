// Stand-in for the server core: told once after a whole repository (or folder) was imported.
package org.talleto.sapi.interceptor;

import org.talleto.common.MutableStatusHolder;
import org.talleto.repo.RepoPath;

public interface StorageAggregationInterceptor {

    void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status);
}
