// Stand-in for the server core: the governance web add-on without a licence (disabled tabs, no menu node, no panel).
package org.talleto.addon.wicket;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.Model;
import org.talleto.addon.AddonType;
import org.talleto.addon.wicket.disabledaddon.DisabledAddonTab;
import org.talleto.common.wicket.model.sitemap.MenuNode;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.jalrenor.build.api.Build;

public class BlackDuckWebAddonDefault implements BlackDuckWebAddon {

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public ITab getExternalComponentInfoTab(RepoAwareActionableItem repoItem) {
        return new DisabledAddonTab(Model.of("Governance"), AddonType.BLACKDUCK);
    }

    @Override
    public ITab getBuildInfoTab(String title, Build build, boolean hasDeployOnLocal) {
        return new DisabledAddonTab(Model.of(title), AddonType.BLACKDUCK);
    }

    @Override
    public MenuNode getBlackDuckMenuNode(String title) {
        return null;
    }

    @Override
    public Component getBlackDuckLicenseGeneralInfoPanel(RepoAwareActionableItem actionableItem) {
        return new WebMarkupContainer("blackDuckLicenseGeneralInfoPanel").setVisible(false);
    }

    @Override
    public boolean shouldShowLicensesAddonTab(ITab governanceTab, Build build) {
        return true;
    }

    @Override
    public boolean isEnableIntegration() {
        return false;
    }
}
