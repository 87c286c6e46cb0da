/*
 * Represents one result file in the search tree, with its menu actions, its detail tabs and its
 * removal from the results. The actions are created once at construction, and filterActions later
 * disables the delete and view entries based on the caller's permission and the file name. Removal
 * goes upward through the parent search item, so every list along the chain drops the file.
 */
package org.talleto.addon.search.actionable.model.searchtree;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.talleto.addon.search.actionable.action.searchtree.DeleteSearchFileAction;
import org.talleto.addon.search.actionable.action.searchtree.RemoveItemFromResultsAction;
import org.talleto.addon.search.browse.tabs.GeneralTabPanel;
import org.talleto.addon.wicket.PropertiesWebAddon;
import org.talleto.api.security.AuthorizationService;
import org.talleto.fs.FileInfo;
import org.talleto.ivy.IvyNaming;
import org.talleto.mime.MavenNaming;
import org.talleto.mime.NamingUtils;
import org.talleto.webapp.actionable.FileActionable;
import org.talleto.webapp.actionable.action.DeleteAction;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.action.ShowInTreeAction;
import org.talleto.webapp.actionable.action.ViewTextFileAction;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.ivy.XmlViewTabPanel;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.maven.PomViewTabPanel;
import org.talleto.webapp.wicket.util.ItemCssClass;

public class FileSearchActionableItem extends BaseSearchActionableItem implements FileActionable {
    /**
     * The folder or root directly above this file. remove() relies on this being non-null.
     */
    private final SearchActionableItem parent;
    private FileInfo fileInfo;
    /**
     * These actions are kept as fields so that filterActions can disable them after they have been
     * added to the shared action set.
     */
    private DeleteAction deleteAction;
    private ItemAction viewAction;

    public FileSearchActionableItem(SearchActionableItem parent, FileInfo file,
            String savedResultsName) {
        super(file, savedResultsName);
        this.parent = parent;
        fileInfo = file;
        addActions();
    }

    private void addActions() {
        Set<ItemAction> actions = getActions();
        viewAction = new ViewTextFileAction();
        actions.add(viewAction);
        actions.add(new ShowInTreeAction());
        RemoveItemFromResultsAction removeAction = new RemoveItemFromResultsAction();
        actions.add(removeAction);
        deleteAction = new DeleteSearchFileAction();
        actions.add(deleteAction);
    }

    @Override
    public FileInfo getFileInfo() {
        return fileInfo;
    }

    @Override
    public String getDisplayName() {
        return getFileInfo().getName();
    }

    @Override
    public String getCssClass() {
        String path = getRepoPath().getPath();
        return ItemCssClass.getFileCssClass(path).getCssClass();
    }

    @Override
    public void addTabs(List<ITab> tabs) {
        // The tab order is fixed: General, then Properties, then at most one of Pom View or an XML
        // view.
        tabs.add(new AbstractTab(Model.of("General")) {
            @Override
            public Panel getPanel(String panelId) {
                return new GeneralTabPanel(panelId, FileSearchActionableItem.this);
            }
        });
        // get the properties tab panel from the properties addon
        PropertiesWebAddon propertiesWebAddon = getAddonsProvider().addonByType(
                PropertiesWebAddon.class);
        ITab propertiesPanel = propertiesWebAddon.getPropertiesTabPanel(fileInfo);
        tabs.add(propertiesPanel);

        // check if we add a pom tab
        if (isPomFile()) {
            tabs.add(new AbstractTab(Model.of("Pom View")) {
                @Override
                public Panel getPanel(String panelId) {
                    return new PomViewTabPanel(panelId, FileSearchActionableItem.this);
                }
            });
        }

        // check if we add an xml tab
        if (isXmlFile() && !isPomFile()) {
            // A file that is both a POM and XML gets only the Pom View tab, because of the
            // isPomFile check. An XML file that IvyNaming accepts as Ivy gets the IVY_XML view,
            // titled by that type; any other XML file gets GENERAL_XML. The variable is final so
            // the anonymous tab can capture it.
            final XmlViewTabPanel.XmlTypes xmlType =
                    isIvyFile() ? XmlViewTabPanel.XmlTypes.IVY_XML : XmlViewTabPanel.XmlTypes.GENERAL_XML;
            tabs.add(new AbstractTab(Model.of(xmlType.getTabTitle())) {
                @Override
                public Panel getPanel(String panelId) {
                    return new XmlViewTabPanel(panelId, FileSearchActionableItem.this, xmlType);
                }
            });
        }
    }

    @Override
    public void filterActions(AuthorizationService authService) {
        //Cannot allow delete if user does not have delete permissions
        if (!authService.canDelete(getRepoPath())) {
            // This method only disables actions and never re-enables them. The delete check uses
            // this file's own repository path, while folder items check a global permission
            // instead.
            deleteAction.setEnabled(false);
        }
        //Cannot allow view if the file type is not permitted
        if (!NamingUtils.isViewable(getFileInfo().getName())) {
            viewAction.setEnabled(false);
        }
    }

    public void remove() {
        // Wraps the single file in a list. A folder parent drops the file from its own results and
        // forwards the same list to its parent; the chain ends at the root, which removes the file
        // from the saved search.
        parent.removeChildren(Arrays.asList(fileInfo));
    }

    private boolean isPomFile() {
        return MavenNaming.isPom(getFileInfo().getName());
    }

    private boolean isXmlFile() {
        return NamingUtils.isXml(getFileInfo().getName());
    }

    private boolean isIvyFile() {
        return IvyNaming.isIvyFileName(getFileInfo().getName());
    }
}
