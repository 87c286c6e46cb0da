// Stand-in for the server core: its Spring application context, holding the stand-in core services, the default
// add-ons and the parts' beans (their @Component/@Service classes and every Addon implementation).
package org.talleto.api.context;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.talleto.addon.Addon;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.repo.cache.expirable.CacheExpirable;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptor;
import org.talleto.common.config.ConfigurationManager;
import org.talleto.state.model.StateInitializer;
import org.talleto.version.CompoundVersionDetails;
import org.talleto.version.VersionProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class ArtifactoryApplicationContext extends AnnotationConfigApplicationContext implements org.talleto.spring.InternalArtifactoryContext,
        org.talleto.storage.spring.ArtifactoryStorageContext {

    public static final String[] SCANNED_PACKAGES = {"org.talleto", "org.jalrenor"};

    private final ArtifactoryHome home;
    private final ConfigurationManager configurationManager = new ConfigurationManager();
    private final VersionProvider versionProvider;
    private volatile boolean offline;

    /**
     * Binds the home, finds the beans in the given packages, sets the context holder, starts the beans and
     * initialises the services that the core initialises at start.
     */
    public ArtifactoryApplicationContext(ArtifactoryHome home, String... packages) {
        this.home = home;
        this.versionProvider = new VersionProvider(new CompoundVersionDetails(
                home.getArtifactoryProperties().getProperty("version", "1.0")));
        ArtifactoryHome.bind(home);
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(this) {
            // by class name, so that the beans come in the same order from a jar as from a folder
            @Override
            public Set<BeanDefinition> findCandidateComponents(String basePackage) {
                Set<BeanDefinition> found = new TreeSet<>(Comparator.comparing(BeanDefinition::getBeanClassName));
                found.addAll(super.findCandidateComponents(basePackage));
                return found;
            }
        };
        scanner.addIncludeFilter(new AssignableTypeFilter(Addon.class));
        // the add-ons' LDAP services (the core's own are @Service)
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.security.ldap.AbstractLdapService.class));
        // the core's extension points that the formats implement: remote-request interceptors, cache expiry
        scanner.addIncludeFilter(new AssignableTypeFilter(RemoteRepoInterceptor.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(VirtualRepoInterceptor.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(CacheExpirable.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(IndexChecker.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.repo.cache.expirable.CacheExpiryChecker.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.repo.cache.expirable.MetaDataChecker.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.repo.service.trash.NonTrashableItem.class));
        // storage, import and configuration-change interceptors
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.repo.interceptor.StorageInterceptor.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.sapi.interceptor.ImportInterceptor.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.config.ConfigurationChangesInterceptor.class));
        // security-change interceptors and the listeners of requests' begin and end
        scanner.addIncludeFilter(new AssignableTypeFilter(
                org.talleto.security.interceptor.SecurityConfigurationChangesInterceptor.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.api.repo.DirectRequestListener.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.api.repo.AggregatingRequestListener.class));
        // the REST layer's entity writers (@Provider)
        scanner.addIncludeFilter(new org.springframework.core.type.filter.AnnotationTypeFilter(javax.ws.rs.ext.Provider.class));
        // the add-ons' authentication filters and anonymous-access interceptors
        scanner.addIncludeFilter(new AssignableTypeFilter(
                org.talleto.webapp.servlet.authentication.ArtifactoryAuthenticationFilter.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(
                org.talleto.webapp.servlet.authentication.interceptor.anonymous.AnonymousAuthenticationInterceptor.class));
        // the services the core initialises at start and reloads on configuration changes
        scanner.addIncludeFilter(new org.springframework.core.type.filter.AnnotationTypeFilter(
                org.talleto.spring.Reloadable.class));
        // the single sign-on service (an add-on's)
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.security.SingleSignOnService.class));
        // the OAuth login handler of the UI and client tools (an add-on's)
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.addon.oauth.OAuthHandler.class));
        // the add-ons' logout handlers
        scanner.addIncludeFilter(new AssignableTypeFilter(org.talleto.rest.common.handler.ExternalLogoutHandler.class));
        scanner.scan(packages);
        ContextHelper.setArtifactoryContext(this);
        ArtifactoryContextThreadBinder.bind(this);
        refresh();
        getBeansOfType(StateInitializer.class).values().forEach(StateInitializer::init);
        getBeansOfType(org.talleto.spring.ReloadableBean.class).values().forEach(org.talleto.spring.ReloadableBean::init);
        getBeansOfType(org.talleto.spring.ContextCreationListener.class).values()
                .forEach(org.talleto.spring.ContextCreationListener::onContextCreated);
    }

    @Override
    public <T> T beanForType(Class<T> type) {
        // where a default add-on shares the type with the add-on behind the licence check, the latter
        org.springframework.beans.factory.ObjectProvider<T> beans = getBeanProvider(type);
        List<T> licensed = beans.stream().filter(bean -> !(bean instanceof Addon) || !((Addon) bean).isDefault())
                .collect(Collectors.toList());
        return licensed.size() == 1 ? licensed.get(0) : beans.getIfAvailable();
    }

    @Override
    public <T> T beanForType(String name, Class<T> type) {
        return containsBean(name) && isTypeMatch(name, type) ? getBean(name, type) : null;
    }

    /**
     * Whether the context is started and not yet closed.
     */
    @Override
    public boolean isReady() {
        return isActive();
    }

    @Override
    public <T> Map<String, T> beansForType(Class<T> type) {
        return getBeansOfType(type);
    }

    @Override
    public ArtifactoryHome getArtifactoryHome() {
        return home;
    }

    @Override
    public ConfigPaths getConfigPaths() {
        return new ConfigPaths(home);
    }

    @Override
    public String getServerId() {
        return home.getArtifactoryProperties().getProperty("serverId", "node1");
    }

    @Override
    public VersionProvider getVersionProvider() {
        return versionProvider;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public void setOffline() {
        offline = true;
    }

    @Override
    public CentralConfigService getCentralConfig() {
        return getBean(CentralConfigService.class);
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    @Override
    public org.talleto.api.repo.RepositoryService getRepositoryService() {
        return getBean(org.talleto.api.repo.RepositoryService.class);
    }

    @Override
    public org.talleto.api.security.AuthorizationService getAuthorizationService() {
        return getBean(org.talleto.api.security.AuthorizationService.class);
    }
}
