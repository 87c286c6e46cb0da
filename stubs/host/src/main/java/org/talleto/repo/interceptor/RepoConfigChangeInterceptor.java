// Stand-in for the server core: asked before repository configurations are created, updated or deleted; the core
// finds the implementations as beans.
package org.talleto.repo.interceptor;

import java.util.List;
import java.util.Map;

import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;

public interface RepoConfigChangeInterceptor {

    /**
     * The changes about to be saved, by repository kind; a ConfigurationException refuses the whole save.
     */
    void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> changes);
}
