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
        descriptor.setXrayConfig(xrayFromSettings(ArtifactoryHome.get().getArtifactoryProperties()));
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
        loadReplications(descriptor, settings);
        return descriptor;
    }

    /**
     * The replications of the settings: push ones {@code replication.push.<name>.repoKey}, {@code .url},
     * {@code .username}, {@code .password}, and pull ones {@code replication.pull.<remote repository key>.enabled};
     * each with {@code .enabled}, {@code .cronExp}, {@code .syncDeletes}, {@code .syncProperties},
     * {@code .pathPrefix}, {@code .enableEventReplication}; the global switch {@code replication.blockPush},
     * {@code replication.blockPull}.
     */
    private static void loadReplications(MutableCentralConfigDescriptor descriptor,
            org.talleto.common.ArtifactoryProperties settings) {
        for (String name : new java.util.TreeSet<>(settings.propertyNames())) {
            String[] parts = name.split("\\.");
            if (parts.length == 4 && parts[0].equals("replication") && parts[1].equals("push")
                    && parts[3].equals("repoKey")) {
                String prefix = "replication.push." + parts[2] + ".";
                org.talleto.descriptor.replication.LocalReplicationDescriptor push =
                        new org.talleto.descriptor.replication.LocalReplicationDescriptor();
                push.setRepoKey(settings.getProperty(name, null));
                push.setUrl(settings.getProperty(prefix + "url", null));
                push.setUsername(settings.getProperty(prefix + "username", null));
                push.setPassword(settings.getProperty(prefix + "password", null));
                push.setSyncStatistics(Boolean.parseBoolean(settings.getProperty(prefix + "syncStatistics", "false")));
                push.setReplicationKey(org.talleto.util.IdUtils.createReplicationKey(push.getRepoKey(), push.getUrl()));
                loadReplication(push, prefix, settings);
                descriptor.addLocalReplication(push);
            } else if (parts.length == 4 && parts[0].equals("replication") && parts[1].equals("pull")
                    && parts[3].equals("enabled")) {
                org.talleto.descriptor.replication.RemoteReplicationDescriptor pull =
                        new org.talleto.descriptor.replication.RemoteReplicationDescriptor();
                pull.setRepoKey(parts[2]);
                pull.setReplicationKey(parts[2]);
                loadReplication(pull, "replication.pull." + parts[2] + ".", settings);
                descriptor.getRemoteReplications().add(pull);
            }
        }
        descriptor.getReplicationsConfig()
                .setBlockPushReplications(Boolean.parseBoolean(settings.getProperty("replication.blockPush", "false")));
        descriptor.getReplicationsConfig()
                .setBlockPullReplications(Boolean.parseBoolean(settings.getProperty("replication.blockPull", "false")));
    }

    private static void loadReplication(org.talleto.descriptor.replication.ReplicationBaseDescriptor replication,
            String prefix, org.talleto.common.ArtifactoryProperties settings) {
        replication.setEnabled(Boolean.parseBoolean(settings.getProperty(prefix + "enabled", "true")));
        replication.setCronExp(settings.getProperty(prefix + "cronExp", null));
        replication.setSyncDeletes(Boolean.parseBoolean(settings.getProperty(prefix + "syncDeletes", "false")));
        replication.setSyncProperties(Boolean.parseBoolean(settings.getProperty(prefix + "syncProperties", "true")));
        replication.setPathPrefix(settings.getProperty(prefix + "pathPrefix", null));
        replication.setEnableEventReplication(
                Boolean.parseBoolean(settings.getProperty(prefix + "enableEventReplication", "false")));
    }

    /**
     * The Xray connection of the settings (xray.url, xray.user, xray.password, xray.artifactoryId, xray.enabled),
     * off and empty when xray.url is not set.
     */
    private static XrayDescriptor xrayFromSettings(org.talleto.common.ArtifactoryProperties settings) {
        XrayDescriptor xray = new XrayDescriptor();
        String url = settings.getProperty("xray.url", null);
        if (url != null) {
            xray.setBaseUrl(url);
            xray.setUser(settings.getProperty("xray.user", null));
            xray.setPassword(settings.getProperty("xray.password", null));
            xray.setArtifactoryId(settings.getProperty("xray.artifactoryId", null));
            xray.setEnabled(Boolean.parseBoolean(settings.getProperty("xray.enabled", "true")));
        }
        return xray;
    }

    /**
     * The changes of the Xray configuration, named as the core's configuration diff names them:
     * "xrayConfig»<field>", "xrayConfig»$$new" when it was added, "xrayConfig»$$deleted" when removed.
     */
    private static java.util.List<org.jalrenor.common.config.diff.DataDiff<?>> xrayDiffs(XrayDescriptor before,
            XrayDescriptor after) {
        java.util.List<org.jalrenor.common.config.diff.DataDiff<?>> diffs = new java.util.ArrayList<>();
        if (before == null && after == null) {
            return diffs;
        }
        if (before == null || after == null) {
            diffs.add(new org.jalrenor.common.config.diff.DataDiff<>(
                    "xrayConfig»" + (before == null ? "$$new" : "$$deleted"), before, after));
            return diffs;
        }
        try {
            for (java.beans.PropertyDescriptor property : java.beans.Introspector.getBeanInfo(XrayDescriptor.class,
                    Object.class).getPropertyDescriptors()) {
                Object was = property.getReadMethod().invoke(before);
                Object is = property.getReadMethod().invoke(after);
                if (!java.util.Objects.equals(was, is)) {
                    diffs.add(new org.jalrenor.common.config.diff.DataDiff<>("xrayConfig»" + property.getName(), was,
                            is));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return diffs;
    }

    @Override
    public CentralConfigDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public MutableCentralConfigDescriptor getMutableDescriptor() {
        // an edit starts from the repositories as the repository service holds them
        descriptor.followRepositoryService();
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
        // repositories the edit added or changed (new locals, remotes, virtuals, release bundles)
        if (newDescriptor instanceof MutableCentralConfigDescriptor) {
            MutableCentralConfigDescriptor edited = (MutableCentralConfigDescriptor) newDescriptor;
            edited.getLocalRepositoriesMap().values().forEach(repositoryService::saveRepoDescriptor);
            edited.getReleaseBundlesRepositoriesMap().values().forEach(repositoryService::saveRepoDescriptor);
            edited.getRemoteRepositoriesMap().values().forEach(repositoryService::saveRepoDescriptor);
            edited.getVirtualRepositoriesMap().values().forEach(repositoryService::saveRepoDescriptor);
            edited.followRepositoryService();
        }
        descriptor = (MutableCentralConfigDescriptor) newDescriptor;
        saved = copy(descriptor);
        ContextHelper.get().beansForType(ConfigurationChangesInterceptor.class).values()
                .forEach(interceptor -> interceptor.onAfterSave(descriptor, oldDescriptor));
        // the reloadable services compare the parts they listen on themselves
        ContextHelper.get().beansForType(org.talleto.spring.ReloadableBean.class).values()
                .forEach(bean -> bean.reload(oldDescriptor, xrayDiffs(oldDescriptor.getXrayConfig(),
                        descriptor.getXrayConfig())));
    }

    private static MutableCentralConfigDescriptor copy(MutableCentralConfigDescriptor descriptor) {
        MutableCentralConfigDescriptor copy = new MutableCentralConfigDescriptor();
        copy.setUrlBase(descriptor.getUrlBase());
        copy.setXrayConfig(descriptor.getXrayConfig() == null ? null : new XrayDescriptor(descriptor.getXrayConfig()));
        org.talleto.descriptor.distribution.ReleaseBundlesConfig releaseBundles =
                new org.talleto.descriptor.distribution.ReleaseBundlesConfig();
        releaseBundles.setIncompleteCleanupPeriodHours(descriptor.getReleaseBundlesConfig()
                .getIncompleteCleanupPeriodHours());
        copy.setReleaseBundlesConfig(releaseBundles);
        copy.setDefaultProxy(descriptor.getDefaultProxy());
        copy.setExternalProvidersDescriptor(descriptor.getExternalProvidersDescriptor());
        copy.setSecurity(new org.talleto.descriptor.security.SecurityDescriptor(descriptor.getSecurity()));
        // the replications as they are now (a later edit of the current ones leaves them)
        copy.setLocalReplications(new java.util.ArrayList<>(descriptor.getLocalReplications().stream()
                .map(org.apache.commons.lang.SerializationUtils::clone)
                .map(org.talleto.descriptor.replication.LocalReplicationDescriptor.class::cast)
                .collect(java.util.stream.Collectors.toList())));
        copy.setRemoteReplications(new java.util.ArrayList<>(descriptor.getRemoteReplications().stream()
                .map(org.apache.commons.lang.SerializationUtils::clone)
                .map(org.talleto.descriptor.replication.RemoteReplicationDescriptor.class::cast)
                .collect(java.util.stream.Collectors.toList())));
        copy.setReplicationsConfig((org.talleto.descriptor.replication.GlobalReplicationsConfigDescriptor)
                org.apache.commons.lang.SerializationUtils.clone(descriptor.getReplicationsConfig()));
        return copy;
    }
}
