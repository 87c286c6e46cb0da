// Stand-in for the server core: its default (unlicensed) properties web add-on, which edits no property (its tabs are disabled).
package org.talleto.addon.wicket;

import java.util.List;

import org.springframework.stereotype.Component;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;

@Component
public class PropertiesWebAddonDefault implements PropertiesWebAddon {

    @Override
    public BaseModalPanel getEditPropertyPanel(EditValueButtonRefreshBehavior refreshBehavior,
            PropertyItem propertyItem, List<PredefinedValue> values) {
        return null;
    }

    @Override
    public org.apache.wicket.extensions.markup.html.tabs.ITab getPropertiesTabPanel(org.talleto.fs.ItemInfo itemInfo) {
        return new org.talleto.webapp.wicket.panel.tabbed.tab.DisabledTab("Properties");
    }

    @Override
    public org.apache.wicket.extensions.markup.html.tabs.ITab getSearchPropertiesTabPanel(
            org.talleto.fs.FolderInfo folderInfo, List<org.talleto.fs.FileInfo> descendants) {
        return new org.talleto.webapp.wicket.panel.tabbed.tab.DisabledTab("Properties");
    }

    @Override
    public org.talleto.common.wicket.model.sitemap.MenuNode getPropertySearchMenuNode(String nodeTitle) {
        return null;
    }

    @Override
    public org.apache.wicket.extensions.markup.html.tabs.ITab getPropertySearchTabPanel(org.apache.wicket.Page parent,
            String tabTitle) {
        return new org.talleto.webapp.wicket.panel.tabbed.tab.DisabledTab(tabTitle);
    }

    @Override
    public org.talleto.common.wicket.model.sitemap.MenuNode getPropertySetsPage(String nodeTitle) {
        return null;
    }

    @Override
    public org.apache.wicket.extensions.markup.html.tabs.ITab getRepoConfigPropertySetsTab(String tabTitle,
            org.talleto.descriptor.repo.RealRepoDescriptor entity,
            List<org.talleto.descriptor.property.PropertySet> propertySets) {
        return new org.talleto.webapp.wicket.panel.tabbed.tab.DisabledTab(tabTitle);
    }

    @Override
    public org.apache.wicket.Component getTreeItemPropertiesPanel(String panelId, org.talleto.fs.ItemInfo itemInfo) {
        return new org.apache.wicket.markup.html.WebMarkupContainer(panelId).setVisible(false);
    }

    @Override
    public org.talleto.md.Properties getProperties(org.talleto.repo.RepoPath path) {
        return new org.talleto.md.Properties();
    }

    @Override
    public void removeProperties(org.talleto.repo.RepoPath path, String propToDelete) {
    }
}
