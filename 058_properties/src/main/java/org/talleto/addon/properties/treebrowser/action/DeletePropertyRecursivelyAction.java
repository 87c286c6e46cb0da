/*
 * A tree-browser item action that recursively deletes one named property at a fixed repository
 * path, then redraws the surrounding browse tree and reports the result. The constructor fixes the
 * path and the properties tab panel. onAction reads the property name from the event's source item
 * and calls the properties service looked up from the application context. It then climbs from the
 * tab panel to the enclosing TreeBrowsePanel to refresh the display panel of its "tree" child.
 */
package org.talleto.addon.properties.treebrowser.action;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.talleto.addon.properties.actionable.PropertyListActionableItem;
import org.talleto.addon.properties.treebrowser.PropertiesTabPanel;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.DeleteAction;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;
import org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel;

public class DeletePropertyRecursivelyAction extends ItemAction {
    private static final String ACTION_NAME = "Delete Recursively";
    private final RepoPath repoPath;
    private PropertiesTabPanel propertiesTabPanel;

    public DeletePropertyRecursivelyAction(RepoPath repoPath, PropertiesTabPanel propertiesTabPanel) {
        super(ACTION_NAME);
        this.repoPath = repoPath;
        this.propertiesTabPanel = propertiesTabPanel;
    }

    @Override
    public void onAction(ItemEvent e) {
        AjaxRequestTarget target = e.getTarget();
        // The cast requires the event source to be a PropertyListActionableItem; any other source
        // throws ClassCastException before anything is deleted.
        PropertyListActionableItem item = (PropertyListActionableItem) e.getSource();
        String propertyName = item.getPropertyName();
        // The service is fetched from the application context on each action rather than kept in a
        // field.
        PropertiesService propsService = ContextHelper.get().beanForType(PropertiesService.class);
        propsService.deletePropertyRecursively(repoPath, propertyName);

        // findParent returns the nearest TreeBrowsePanel ancestor of the tab panel, or null if
        // there is none, in which case the next line fails.
        MarkupContainer browsePanel = propertiesTabPanel.findParent(TreeBrowsePanel.class);
        // The child id "tree" must match the id the browse panel gives its tree.
        ActionableItemsTree tree = (ActionableItemsTree) browsePanel.get("tree");
        target.add(tree.refreshDisplayPanel());
        // The message is queued on the tab panel; refreshFeedback then puts the feedback into this
        // Ajax response.
        propertiesTabPanel.info("Property '" + propertyName + "' recursively deleted.");
        AjaxUtils.refreshFeedback(target);
    }

    @Override
    public String getCssClass() {
        // Reusing DeleteAction's simple name as the CSS class gives this action the same styling
        // as a plain delete.
        return DeleteAction.class.getSimpleName();
    }

    @Override
    public String getConfirmationMessage(ActionableItem actionableItem) {
        return "Are you sure you wish to recursively delete '" + actionableItem.getDisplayName() + "'?";
    }
}
