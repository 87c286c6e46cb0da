// Stand-in for the server core: the application context as the parts see it.
package org.talleto.api.context;

import java.util.Map;

import org.talleto.api.config.CentralConfigService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.config.ConfigurationManager;
import org.talleto.version.VersionProvider;

public interface ArtifactoryContext {

    /**
     * The bean of that type, or null when there is none.
     */
    <T> T beanForType(Class<T> type);

    /**
     * The bean of that name and type, or null when there is none.
     */
    <T> T beanForType(String name, Class<T> type);

    <T> Map<String, T> beansForType(Class<T> type);

    ArtifactoryHome getArtifactoryHome();

    ConfigPaths getConfigPaths();

    String getServerId();

    VersionProvider getVersionProvider();

    boolean isOffline();

    void setOffline();

    CentralConfigService getCentralConfig();

    ConfigurationManager getConfigurationManager();

    org.talleto.api.repo.RepositoryService getRepositoryService();

    org.talleto.api.security.AuthorizationService getAuthorizationService();

    /**
     * Whether the context is started and not yet closed.
     */
    boolean isReady();
}
