/*
 * Supplies the license pieces of the web UI and builds the modal for changing an artifact's
 * license property. A menu node opens LicensesPage, and a build tab shows a BuildLicensesPanel or
 * a DisabledTab. The change-license path looks for the licenses property item in the property sets
 * of the repository that holds the path. If that fails, it looks in the global property sets from
 * the central configuration, and then falls back to an empty Property. Only then does it hand the
 * item, with the license names as predefined values, to the properties web addon, which builds the
 * edit panel.
 */
package org.talleto.addon.license;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.license.ui.build.BuildLicensesPanel;
import org.talleto.addon.license.ui.config.LicensesPage;
import org.talleto.addon.license.ui.treebrowser.LicensesGeneralInfoPanel;
import org.talleto.addon.wicket.LicensesWebAddon;
import org.talleto.addon.wicket.PropertiesWebAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.model.sitemap.MenuNode;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.talleto.webapp.wicket.panel.tabbed.tab.BaseTab;
import org.talleto.webapp.wicket.panel.tabbed.tab.DisabledTab;
import org.jalrenor.build.api.Build;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensesWebAddonImpl implements LicensesWebAddon {
    private static final Logger log = LoggerFactory.getLogger(LicensesWebAddonImpl.class);

    public MenuNode getLicensesMenuNode(String nodeName) {
        return new MenuNode(nodeName, LicensesPage.class);
    }

    /**
     * A working tab is returned only when hasDeployOnLocal is true; otherwise the caller gets a
     * DisabledTab with the same title.
     */
    public ITab getLicensesInfoTab(String title, final Build build, boolean hasDeployOnLocal) {
        if (hasDeployOnLocal) {
            return new BaseTab(title) {
                @Override
                public Panel getPanel(String panelId) {
                    return new BuildLicensesPanel(panelId, build);
                }
            };
        } else {
            return new DisabledTab(title);
        }
    }

    @Override
    public BaseModalPanel getChangeLicensePanel(EditValueButtonRefreshBehavior refreshBehavior,
            RepoPath path, List<LicenseInfo> licenseInfos) {
        // Each given license name becomes a predefined choice for the edit panel, all with the
        // flag false; an empty licenseInfos list gives an empty choice list, but a panel is still
        // returned.
        List<PredefinedValue> values = Lists.newArrayList();
        for (LicenseInfo licenseInfo: licenseInfos) {
            values.add(new PredefinedValue(licenseInfo.getName(), false));
        }
        // Items from the repository's own property sets are looked at first; the lookup by key
        // only succeeds if some item's toString() equals that exact string.
        Map<String, PropertyItem> propertyItemMap = createPropertyItemMap(path);
        PropertyItem propertyItem = propertyItemMap.get("artifactory.licenses");
        if (propertyItem == null) {
            CentralConfigDescriptor configDescriptor =
                    ContextHelper.get().getCentralConfig().getDescriptor();
            //fall back to the artifactory.licenses property of the global property sets
            List<PropertySet> propertySets = configDescriptor.getPropertySets();
            // Only a set with that exact name that also holds a licenses property is used; its
            // item goes into the same map under its toString() key, so the repeated lookup below
            // follows the same convention.
            for (PropertySet propertySetDescriptor : propertySets) {
                if ("artifactory".equals(propertySetDescriptor.getName())
                        && propertySetDescriptor.isPropertyExists("licenses")) {
                    Property property = propertySetDescriptor.getProperty("licenses");
                    PropertyItem item = new PropertyItem(propertySetDescriptor, property, path);
                    propertyItemMap.put(item.toString(), item);
                }
            }
            propertyItem = propertyItemMap.get("artifactory.licenses");
        }
        // Neither source gave the property, so an empty Property is wrapped and the edit panel is
        // still built from it, instead of a null item being passed on.
        if (propertyItem == null) {
            log.error("artifactory property set does not exist!");
            log.debug("Creating an empty property item");
            propertyItem = new PropertyItem(new Property(), path);
        }
        // The edit panel is not built here; the properties web addon is looked up through the
        // AddonsManager bean on every call.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        PropertiesWebAddon propertiesWebAddon = addonsManager.addonByType(PropertiesWebAddon.class);
        return propertiesWebAddon.getEditPropertyPanel(refreshBehavior, propertyItem, values);
    }

    public Component getLicenseGeneralInfoPanel(RepoAwareActionableItem actionableItem) {
        return new LicensesGeneralInfoPanel(actionableItem);
    }

    /**
     * Maps every property of every property set configured on the local or cached repository named
     * by the path's repo key, keyed by PropertyItem.toString(); when two items give the same key,
     * the one from the later set in the descriptor's order replaces the earlier.
     */
    private Map<String, PropertyItem> createPropertyItemMap(RepoPath path) {
        Map<String, PropertyItem> propertyItemMap = Maps.newHashMap();
        RepositoryService repositoryService = ContextHelper.get().getRepositoryService();
        LocalRepoDescriptor descriptor = repositoryService.localOrCachedRepoDescriptorByKey(path.getRepoKey());
        List<PropertySet> propertySets = Lists.newArrayList(descriptor.getPropertySets());
        for (PropertySet propertySetDescriptor : propertySets) {
            List<Property> propertyList = propertySetDescriptor.getProperties();
            for (Property property : propertyList) {
                PropertyItem item = new PropertyItem(propertySetDescriptor, property, path);
                propertyItemMap.put(item.toString(), item);
            }
        }
        return propertyItemMap;
    }

    public boolean isDefault() {
        return false;
    }
}
