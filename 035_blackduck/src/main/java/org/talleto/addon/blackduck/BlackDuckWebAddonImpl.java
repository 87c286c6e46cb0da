/*
 * Supplies the web pieces of the governance addon: an artifact tab, a build tab, an admin menu
 * node and a general-info panel, each of which only wraps a panel or page class. Visibility
 * decisions rest on isEnableIntegration, which reads the integration flag from the central
 * configuration on every call. shouldShowLicensesAddonTab combines that flag with the build's
 * governance properties to decide whether the separate licenses tab appears.
 */
package org.talleto.addon.blackduck;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.talleto.addon.blackduck.wicket.artifact.info.BlackDuckInfoPanel;
import org.talleto.addon.blackduck.wicket.build.BlackDuckBuildPanel;
import org.talleto.addon.blackduck.wicket.config.ExternalProvidersConfigurationPage;
import org.talleto.addon.blackduck.wicket.general.BlackDuckLicenseGeneralInfoPanel;
import org.talleto.addon.wicket.BlackDuckWebAddon;
import org.talleto.addon.wicket.disabledaddon.DisabledAddonTab;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.wicket.model.sitemap.MenuNode;
import org.talleto.descriptor.external.BlackDuckSettingsDescriptor;
import org.talleto.descriptor.external.ExternalProvidersDescriptor;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.talleto.webapp.wicket.panel.tabbed.tab.BaseTab;
import org.talleto.webapp.wicket.panel.tabbed.tab.DisabledTab;
import org.jalrenor.build.api.BlackDuckProperties;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Governance;

/**
 * Black Duck governance web addon
 *
 */
public class BlackDuckWebAddonImpl implements BlackDuckWebAddon {

    /**
     * Tab that creates its panel only when getPanel is called and holds just the repository item
     * until then, so building the tab list does not query the governance service.
     */
    private static class BlackDuckTab extends AbstractTab {
        private final RepoAwareActionableItem repoItem;

        public BlackDuckTab(RepoAwareActionableItem repoItem, String title) {
            super(Model.of(title));
            this.repoItem = repoItem;
        }

        @Override
        @SuppressWarnings({"unchecked"})
        public Panel getPanel(String panelId) {
            return new BlackDuckInfoPanel(panelId, repoItem);
        }
    }

    @Override
    public ITab getExternalComponentInfoTab(RepoAwareActionableItem repoItem) {
        // The title is fixed here rather than passed in by the caller.
        return new BlackDuckTab(repoItem, "Governance");
    }

    @Override
    public ITab getBuildInfoTab(String title, final Build build, boolean hasDeployOnLocal) {
        // Without the deploy-on-local flag, a DisabledTab with the same title is returned, so the
        // tab stays listed but shows no build panel.
        if (hasDeployOnLocal) {
            return new BaseTab(title) {
                @Override
                public Panel getPanel(String panelId) {
                    return new BlackDuckBuildPanel(panelId, build);
                }
            };
        } else {
            return new DisabledTab(title);
        }
    }

    @Override
    public MenuNode getBlackDuckMenuNode(String title) {
        return new MenuNode(title, ExternalProvidersConfigurationPage.class);
    }

    @Override
    public Component getBlackDuckLicenseGeneralInfoPanel(RepoAwareActionableItem actionableItem) {
        return new BlackDuckLicenseGeneralInfoPanel(actionableItem);
    }

    /**
     * Do not show Artifactory licenses tab if BD tab is visible (i.e. checks should be run)
     *
     * @param governanceTab The BD tab
     * @param build         The build whose governance properties are checked
     * @return true if BD tab disabled hence licenses tab should be visible.
     */
    @Override
    public boolean shouldShowLicensesAddonTab(ITab governanceTab, Build build) {
        // Governance or its properties may be absent on a build; both cases fall through to the
        // else branch.
        Governance governance = build.getGovernance();
        BlackDuckProperties blackDuckProperties = governance != null ? governance.getBlackDuckProperties() : null;
        boolean enableIntegration = isEnableIntegration();
        // All six conditions must hold to hide the licenses tab: an enabled governance tab,
        // properties present, run-checks set, a non-blank app name and version, and integration
        // enabled. For example, a build with run-checks on but a blank app version still returns
        // true, so the licenses tab is shown.
        if (!(governanceTab instanceof DisabledAddonTab) && blackDuckProperties != null
                && blackDuckProperties.isRunChecks() && !StringUtils.isBlank(blackDuckProperties.getAppName()) &&
                !StringUtils.isBlank(blackDuckProperties.getAppVersion()) && enableIntegration) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isEnableIntegration() {
        // The service is looked up from the application context on each call, so a configuration
        // change is seen at once; a missing external-providers or settings descriptor counts as
        // disabled.
        CentralConfigService centralConfigService = ContextHelper.get().beanForType(CentralConfigService.class);
        ExternalProvidersDescriptor externalProvidersDescriptor =
                centralConfigService.getDescriptor().getExternalProvidersDescriptor();
        if (externalProvidersDescriptor != null) {
            BlackDuckSettingsDescriptor blackDuckSettingsDescriptor =
                    externalProvidersDescriptor.getBlackDuckSettingsDescriptor();
            if (blackDuckSettingsDescriptor != null) {
                return blackDuckSettingsDescriptor.isEnableIntegration();
            }
        }
        return false;
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
