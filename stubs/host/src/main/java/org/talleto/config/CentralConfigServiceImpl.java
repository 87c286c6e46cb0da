// Stand-in for the server core: the central configuration, taken from the start's settings (its base URL, LDAP,
// HTTP SSO, OAuth, the default proxy); a save hands the edited local repositories to the repository service.
package org.talleto.config;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.springframework.stereotype.Service;

@Service
public class CentralConfigServiceImpl implements InternalCentralConfigService {

    private MutableCentralConfigDescriptor descriptor = load();
    /**
     * The configuration as last saved, for the interceptors told of the next save.
     */
    private MutableCentralConfigDescriptor saved = copy(descriptor);

    private static MutableCentralConfigDescriptor load() {
        MutableCentralConfigDescriptor descriptor = new MutableCentralConfigDescriptor();
        descriptor.setUrlBase(ArtifactoryHome.get().getArtifactoryProperties().getProperty("urlBase", null));
        descriptor.setXrayConfig(new XrayDescriptor());
        // the default proxy (proxy.default.host, .port, .username, .password)
        String proxyHost = ArtifactoryHome.get().getArtifactoryProperties().getProperty("proxy.default.host", null);
        if (proxyHost != null) {
            org.talleto.descriptor.repo.ProxyDescriptor proxy = new org.talleto.descriptor.repo.ProxyDescriptor();
            proxy.setHost(proxyHost);
            proxy.setPort(Integer.parseInt(ArtifactoryHome.get().getArtifactoryProperties()
                    .getProperty("proxy.default.port", "80")));
            proxy.setUsername(ArtifactoryHome.get().getArtifactoryProperties().getProperty("proxy.default.username", null));
            proxy.setPassword(ArtifactoryHome.get().getArtifactoryProperties().getProperty("proxy.default.password", null));
            descriptor.setDefaultProxy(proxy);
        }
        // the LDAP servers (ldap.<key>.url ...) and LDAP group settings (ldapGroup.<name>.enabledLdap ...)
        org.talleto.common.ArtifactoryProperties settings = ArtifactoryHome.get().getArtifactoryProperties();
        for (String name : new java.util.TreeSet<>(settings.propertyNames())) {
            String[] parts = name.split("\\.");
            if (parts.length == 3 && parts[0].equals("ldap") && parts[2].equals("url")) {
                descriptor.getSecurity().getLdapSettings()
                        .add(org.talleto.descriptor.security.ldap.LdapSetting.fromSettings(settings, parts[1]));
            } else if (parts.length == 3 && parts[0].equals("ldapGroup") && parts[2].equals("enabledLdap")) {
                descriptor.getSecurity().getLdapGroupSettings().add(
                        org.talleto.descriptor.security.ldap.group.LdapGroupSetting.fromSettings(settings, parts[1]));
            }
        }
        descriptor.getSecurity().setHttpSsoSettings(
                org.talleto.descriptor.security.sso.HttpSsoSettings.fromSettings(settings));
        descriptor.getSecurity().setCrowdSettings(org.talleto.descriptor.security.sso.CrowdSettings.fromSettings(settings));
        descriptor.getSecurity().setSamlSettings(org.talleto.descriptor.security.sso.SamlSettings.fromSettings(settings));
        descriptor.getSecurity().setOauthSettings(
                org.talleto.descriptor.security.oauth.OAuthSettings.fromSettings(settings));
        // the Code Center connection (blackduck.serverUri, .enableIntegration, .username, .password ...)
        org.talleto.descriptor.external.ExternalProvidersDescriptor external =
                new org.talleto.descriptor.external.ExternalProvidersDescriptor();
        external.setBlackDuckSettingsDescriptor(
                org.talleto.descriptor.external.BlackDuckSettingsDescriptor.fromSettings(settings));
        descriptor.setExternalProvidersDescriptor(external);
        return descriptor;
    }

    @Override
    public CentralConfigDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public MutableCentralConfigDescriptor getMutableDescriptor() {
        return descriptor;
    }

    /**
     * Takes the configuration as last saved (the settings' one until a save).
     */
    @Override
    public void reloadConfiguration() {
        descriptor = copy(saved);
    }

    /**
     * Takes the edited configuration as the current one, then tells the configuration-change interceptors.
     */
    @Override
    public void saveEditedDescriptorAndReload(CentralConfigDescriptor newDescriptor) {
        ContextHelper.get().beansForType(ConfigurationChangesInterceptor.class).values()
                .forEach(interceptor -> interceptor.onBeforeSave(newDescriptor));
        MutableCentralConfigDescriptor oldDescriptor = saved;
        // the local repositories as they were, before the save changes them
        oldDescriptor.setLocalRepositoriesMap(new java.util.LinkedHashMap<>(oldDescriptor.getLocalRepositoriesMap()));
        org.talleto.repo.service.InternalRepositoryService repositoryService = ContextHelper.get()
                .beanForType(org.talleto.repo.service.InternalRepositoryService.class);
        newDescriptor.getLocalRepositoriesMap().values().forEach(repositoryService::saveLocalRepoDescriptor);
        descriptor = (MutableCentralConfigDescriptor) newDescriptor;
        saved = copy(descriptor);
        ContextHelper.get().beansForType(ConfigurationChangesInterceptor.class).values()
                .forEach(interceptor -> interceptor.onAfterSave(descriptor, oldDescriptor));
        // the reloadable services compare the parts they listen on themselves
        ContextHelper.get().beansForType(org.talleto.spring.ReloadableBean.class).values()
                .forEach(bean -> bean.reload(oldDescriptor, java.util.Collections.emptyList()));
    }

    private static MutableCentralConfigDescriptor copy(MutableCentralConfigDescriptor descriptor) {
        MutableCentralConfigDescriptor copy = new MutableCentralConfigDescriptor();
        copy.setUrlBase(descriptor.getUrlBase());
        copy.setXrayConfig(descriptor.getXrayConfig());
        copy.setDefaultProxy(descriptor.getDefaultProxy());
        copy.setExternalProvidersDescriptor(descriptor.getExternalProvidersDescriptor());
        copy.setSecurity(new org.talleto.descriptor.security.SecurityDescriptor(descriptor.getSecurity()));
        return copy;
    }
}
