// Stand-in for the server core: the properties web add-on as the licences add-on calls it (the dialog that edits the
// value of one property of a path).
package org.talleto.addon.wicket;

import java.util.List;

import org.talleto.addon.Addon;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;

public interface PropertiesWebAddon extends Addon {

    BaseModalPanel getEditPropertyPanel(EditValueButtonRefreshBehavior refreshBehavior, PropertyItem propertyItem,
            List<PredefinedValue> values);

    /**
     * The properties tab of an item in the tree browser.
     */
    org.apache.wicket.extensions.markup.html.tabs.ITab getPropertiesTabPanel(org.talleto.fs.ItemInfo itemInfo);

    org.apache.wicket.extensions.markup.html.tabs.ITab getSearchPropertiesTabPanel(org.talleto.fs.FolderInfo folderInfo,
            List<org.talleto.fs.FileInfo> descendants);

    org.talleto.common.wicket.model.sitemap.MenuNode getPropertySearchMenuNode(String nodeTitle);

    org.apache.wicket.extensions.markup.html.tabs.ITab getPropertySearchTabPanel(org.apache.wicket.Page parent,
            String tabTitle);

    org.talleto.common.wicket.model.sitemap.MenuNode getPropertySetsPage(String nodeTitle);

    org.apache.wicket.extensions.markup.html.tabs.ITab getRepoConfigPropertySetsTab(String tabTitle,
            org.talleto.descriptor.repo.RealRepoDescriptor entity,
            List<org.talleto.descriptor.property.PropertySet> propertySets);

    org.apache.wicket.Component getTreeItemPropertiesPanel(String panelId, org.talleto.fs.ItemInfo itemInfo);

    org.talleto.md.Properties getProperties(org.talleto.repo.RepoPath path);

    void removeProperties(org.talleto.repo.RepoPath path, String propToDelete);
}
