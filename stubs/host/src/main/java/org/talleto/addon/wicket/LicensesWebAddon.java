// Stand-in for the server core: the licences web add-on as the UI calls it (the licences tab of a build, the
// licences menu, the change-licence dialog, the licences of a file).
package org.talleto.addon.wicket;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.jalrenor.build.api.Build;
import org.talleto.addon.Addon;
import org.talleto.api.license.LicenseInfo;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.model.sitemap.MenuNode;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItem;

public interface LicensesWebAddon extends Addon {

    MenuNode getLicensesMenuNode(String nodeName);

    ITab getLicensesInfoTab(String title, Build build, boolean hasDeployOnLocal);

    BaseModalPanel getChangeLicensePanel(EditValueButtonRefreshBehavior refreshBehavior, RepoPath path,
            List<LicenseInfo> licenseInfos);

    Component getLicenseGeneralInfoPanel(RepoAwareActionableItem actionableItem);
}
