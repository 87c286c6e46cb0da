// Stand-in for the server core: one repository configuration being created, updated or deleted.
package org.talleto.repo;

import org.talleto.model.RepoConfig;

public class RepoConfigChange {

    public enum ConfigAction {
        REPO_CREATE, REPO_UPDATE, REPO_DELETE
    }

    private final ConfigAction configAction;
    private final RepoConfig oldRepoConfig;
    private final RepoConfig newRepoConfig;

    /**
     * @param oldRepoConfig the configuration before the change (null for a create)
     * @param newRepoConfig the configuration after the change (null for a delete)
     */
    public RepoConfigChange(ConfigAction configAction, RepoConfig oldRepoConfig, RepoConfig newRepoConfig) {
        this.configAction = configAction;
        this.oldRepoConfig = oldRepoConfig;
        this.newRepoConfig = newRepoConfig;
    }

    public ConfigAction getConfigAction() {
        return configAction;
    }

    public RepoConfig getOldRepoConfig() {
        return oldRepoConfig;
    }

    public RepoConfig getNewRepoConfig() {
        return newRepoConfig;
    }
}
