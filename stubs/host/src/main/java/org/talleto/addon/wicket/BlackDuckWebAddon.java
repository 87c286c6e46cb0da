// Stand-in for the server core: the governance (Code Center) web add-on: the artifact's governance tab, the build's tab, the admin menu node, the licence info panel.
package org.talleto.addon.wicket;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.talleto.addon.Addon;
import org.talleto.common.wicket.model.sitemap.MenuNode;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.jalrenor.build.api.Build;

public interface BlackDuckWebAddon extends Addon {

    ITab getExternalComponentInfoTab(RepoAwareActionableItem repoItem);

    ITab getBuildInfoTab(String title, Build build, boolean hasDeployOnLocal);

    MenuNode getBlackDuckMenuNode(String title);

    Component getBlackDuckLicenseGeneralInfoPanel(RepoAwareActionableItem actionableItem);

    boolean shouldShowLicensesAddonTab(ITab governanceTab, Build build);

    boolean isEnableIntegration();
}
