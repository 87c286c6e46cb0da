/*
 * Blocks repository configuration saves that this edition does not allow. Before a save, it
 * gathers the new configs from every create or update change. It checks the local, remote and
 * virtual configs for an allowed package type, then rejects any federated config. A rule is broken
 * by throwing a ConfigurationException, which stops the save.
 */
package org.talleto.conan.edition;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunityEditionInterceptor implements RepoConfigChangeInterceptor {
    private static final Logger log = LoggerFactory.getLogger(CommunityEditionInterceptor.class);
    private static final String forbiddenMessage = "forbidden for the Artifactory Conan Community edition.";

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> repoDetailsTypeListMap) {
        // Deletions and other actions are left out, so removing a repository is never checked;
        // each change that is kept adds its new config, across all detail types.
        List<RepoConfig> configs = repoDetailsTypeListMap.values().stream()
                .flatMap(Collection::stream)
                .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_CREATE.equals(repoConfigChange.getConfigAction())
                        || RepoConfigChange.ConfigAction.REPO_UPDATE.equals(repoConfigChange.getConfigAction()))
                .map(RepoConfigChange::getNewRepoConfig)
                .collect(Collectors.toList());

        // Package types are checked before the federated check, so when both rules are broken, the
        // package-type error is the one reported.
        validateRepos(configs.stream().filter(this::isLocalOrVirtualRepo).collect(Collectors.toList()));

        List<RepoConfig> federatedRepos = configs.stream()
                .filter(c -> RepoDetailsType.FEDERATED.equals(c.getRepoType()))
                .collect(Collectors.toList());

        // Any federated create or update rejects the whole save, whatever its package type.
        if (!federatedRepos.isEmpty()) {
            throw new ConfigurationException("Federation repositories are " + forbiddenMessage);
        }
    }

    private boolean isLocalOrVirtualRepo(RepoConfig repoConfig) {
        return RepoDetailsType.LOCAL.equals(repoConfig.getRepoType())
                || RepoDetailsType.REMOTE.equals(repoConfig.getRepoType())
                || RepoDetailsType.VIRTUAL.equals(repoConfig.getRepoType());
    }

    /**
     * Stops at the first config whose package type is not allowed, logging its key and repo type
     * before throwing; a null list passes.
     */
    private void validateRepos(List<RepoConfig> repos) {
        if (repos == null){
            return;
        }
        for (RepoConfig repoConfig : repos) {
            if (!isAllowedRepoType(repoConfig.getPackageType())) {
                log.info("{} repository of type {} is {}",repoConfig.getKey(),repoConfig.getRepoType(),forbiddenMessage);
                throw new ConfigurationException("Only repositories of type Generic and Conan are allowed.");
            }
        }
    }

    /**
     * Only Conan, Generic and BuildInfo return true; any other value, including null, returns
     * false.
     */
    private boolean isAllowedRepoType(RepoType repoType) {
        return RepoType.Conan == repoType
                || RepoType.Generic == repoType
                || RepoType.BuildInfo.equals(repoType);
    }
}
