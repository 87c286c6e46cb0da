// Stand-in for the server core: the parts of the central configuration a reloadable service listens on.
package org.talleto.config;

public enum CentralConfigKey {
    none, proxies, securityCrowdSettings, securitySamlSettings, localReplications, remoteReplications, replicationsConfig,
    localRepositoriesMap, remoteRepositoriesMap, virtualRepositoriesMap, singleReplicationPerRepoMap, xrayConfig
}
