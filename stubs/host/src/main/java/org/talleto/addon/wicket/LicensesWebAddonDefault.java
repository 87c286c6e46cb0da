// Stand-in for the server core: its default (unlicensed) licences web add-on, which shows no licences.
package org.talleto.addon.wicket;

import java.util.List;

import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.jalrenor.build.api.Build;
import org.talleto.api.license.LicenseInfo;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.model.sitemap.MenuNode;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.talleto.webapp.wicket.panel.tabbed.tab.DisabledTab;

@org.springframework.stereotype.Component
public class LicensesWebAddonDefault implements LicensesWebAddon {

    /**
     * No menu entry.
     */
    @Override
    public MenuNode getLicensesMenuNode(String nodeName) {
        return null;
    }

    @Override
    public ITab getLicensesInfoTab(String title, Build build, boolean hasDeployOnLocal) {
        return new DisabledTab(title);
    }

    @Override
    public BaseModalPanel getChangeLicensePanel(EditValueButtonRefreshBehavior refreshBehavior, RepoPath path,
            List<LicenseInfo> licenseInfos) {
        return null;
    }

    @Override
    public org.apache.wicket.Component getLicenseGeneralInfoPanel(RepoAwareActionableItem actionableItem) {
        WebMarkupContainer container = new WebMarkupContainer("licensesPanel");
        container.setVisible(false);
        return container;
    }
}
