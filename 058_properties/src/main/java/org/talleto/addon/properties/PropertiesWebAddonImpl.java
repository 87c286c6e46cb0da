/*
 * Supplies the web layer's property-related UI pieces (tabs, menu nodes, a modal edit panel and a
 * tree-item panel) and also reads and deletes properties. Each tab is a small AbstractTab subclass
 * that stores its constructor arguments and builds a new panel from them whenever getPanel is
 * called. The menu nodes bind a title to a page class rather than to a page instance. Property
 * reads and deletes look up the AddonsManager bean through ContextHelper on every call and
 * delegate to the PropertiesAddon it returns, so this class holds no state between calls.
 */
package org.talleto.addon.properties;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.PropertiesAddon;
import org.talleto.addon.properties.config.repo.RepoConfigPropertySetsPanel;
import org.talleto.addon.properties.config.set.PropertySetsPage;
import org.talleto.addon.properties.search.PropertySearchPage;
import org.talleto.addon.properties.search.PropertySearchPanel;
import org.talleto.addon.properties.treebrowser.PropertiesTabPanel;
import org.talleto.addon.properties.treebrowser.SearchPropertiesTabPanel;
import org.talleto.addon.properties.treebrowser.edit.EditMultiClosedPanel;
import org.talleto.addon.wicket.PropertiesWebAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.wicket.behavior.collapsible.CollapsibleBehavior;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.model.sitemap.MenuNode;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.FolderInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.properties.PropertiesPanel;

public class PropertiesWebAddonImpl implements PropertiesWebAddon {

    /**
     * Tab with the fixed title "Properties" that builds a PropertiesTabPanel for the stored item
     * each time its panel is requested.
     */
    private static class PropertiesTab extends AbstractTab {
        private final ItemInfo itemInfo;

        public PropertiesTab(ItemInfo itemInfo) {
            super(Model.of("Properties"));
            this.itemInfo = itemInfo;
        }

        @Override
        public Panel getPanel(String panelId) {
            return new PropertiesTabPanel(panelId, itemInfo);
        }
    }

    /**
     * Tab whose title comes from the caller and whose panel receives the parent page as its first
     * argument and the panel id as its second.
     */
    private static class PropertySearchTab extends AbstractTab {

        private final Page parent;

        public PropertySearchTab(String tabTitle, Page parent) {
            super(Model.of(tabTitle));
            this.parent = parent;
        }

        @Override
        public Panel getPanel(String panelId) {
            return new PropertySearchPanel(parent, panelId);
        }
    }

    /**
     * Tab that shows the property sets of one real repository descriptor, passing the descriptor
     * and the list of sets to the panel as given.
     */
    private static class RepoConfigPropertiesTab extends AbstractTab {

        private final RealRepoDescriptor entity;
        private final List<PropertySet> propertySets;

        public RepoConfigPropertiesTab(String tabTitle, RealRepoDescriptor entity, List<PropertySet> propertySets) {
            super(Model.of(tabTitle));
            this.entity = entity;
            this.propertySets = propertySets;
        }

        @Override
        public Panel getPanel(String panelId) {
            return new RepoConfigPropertySetsPanel(panelId, entity, propertySets);
        }
    }

    /**
     * Uses the same fixed "Properties" title as PropertiesTab, but its panel receives a folder
     * together with a list of files under it.
     */
    private static class SearchPropertiesTab extends AbstractTab {
        private final FolderInfo folderInfo;
        private final List<FileInfo> descendants;

        public SearchPropertiesTab(FolderInfo folderInfo, List<FileInfo> descendants) {
            super(Model.of("Properties"));
            this.folderInfo = folderInfo;
            this.descendants = descendants;
        }

        @Override
        public Panel getPanel(String panelId) {
            return new SearchPropertiesTabPanel(panelId, folderInfo, descendants);
        }
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    public ITab getPropertiesTabPanel(ItemInfo itemInfo) {
        return new PropertiesTab(itemInfo);
    }

    public ITab getSearchPropertiesTabPanel(FolderInfo folderInfo, List<FileInfo> decendents) {
        return new SearchPropertiesTab(folderInfo, decendents);
    }

    public MenuNode getPropertySearchMenuNode(String nodeTitle) {
        return new MenuNode(nodeTitle, PropertySearchPage.class);
    }

    /**
     * The arguments are swapped when forwarded, because the PropertySearchTab constructor takes
     * the title first and the parent page second.
     */
    public ITab getPropertySearchTabPanel(Page parent, String tabTitle) {
        return new PropertySearchTab(tabTitle, parent);
    }

    public MenuNode getPropertySetsPage(String nodeTitle) {
        return new MenuNode(nodeTitle, PropertySetsPage.class);
    }

    public ITab getRepoConfigPropertySetsTab(String tabTitle, RealRepoDescriptor entity,
            List<PropertySet> propertySets) {
        return new RepoConfigPropertiesTab(tabTitle, entity, propertySets);
    }

    public BaseModalPanel getEditPropertyPanel(EditValueButtonRefreshBehavior refreshBehavior,
            PropertyItem propertyItem, List<PredefinedValue> values) {
        return new EditMultiClosedPanel(refreshBehavior, propertyItem, values);
    }

    /**
     * Wraps a PropertiesTabPanel in a collapsible PropertiesPanel. The inner panel reuses panelId
     * as its own component id, so the PropertiesPanel markup needs a child with that id.
     */
    public Component getTreeItemPropertiesPanel(String panelId, ItemInfo itemInfo) {
        PropertiesPanel propertiesPanel = new PropertiesPanel(panelId);
        CollapsibleBehavior collapsibleBehavior = new CollapsibleBehavior();
        // The panel starts expanded, so the properties are visible without the user opening the
        // section first.
        collapsibleBehavior.setExpanded(true);
        propertiesPanel.add(collapsibleBehavior);
        propertiesPanel.add(new PropertiesTabPanel(panelId, itemInfo));
        return propertiesPanel;
    }

    @Override
    public Properties getProperties(RepoPath path) {
        // The bean is looked up on each call rather than cached in a field, so the property addon
        // is resolved from the application context at call time.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        PropertiesAddon propertiesAddon = addonsManager.addonByType(PropertiesAddon.class);
        return propertiesAddon.getProperties(path);
    }

    @Override
    public void removeProperties(RepoPath path, String propToDelete) {
        // propToDelete is passed to deleteProperty as the name of the property to remove from the
        // item at path.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        PropertiesAddon propertiesAddon = addonsManager.addonByType(PropertiesAddon.class);
        propertiesAddon.deleteProperty(path, propToDelete);
    }
}
