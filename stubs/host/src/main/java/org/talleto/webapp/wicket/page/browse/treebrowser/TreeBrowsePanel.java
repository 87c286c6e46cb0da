// Stand-in for the server core's web UI: a tree of items beside the details (tabs and actions) of the selected one.
package org.talleto.webapp.wicket.page.browse.treebrowser;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.EmptyPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.event.ItemEventTargetComponents;
import org.talleto.webapp.actionable.model.HierarchicActionableItem;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;
import org.talleto.webapp.wicket.actionable.tree.DefaultTreeSelection;

public abstract class TreeBrowsePanel extends Panel {

    private final DefaultTreeSelection defaultSelection;
    private ActionableItemsTree tree;
    private WebMarkupContainer nodePanelContainer;

    protected TreeBrowsePanel(String id, DefaultTreeSelection defaultSelection) {
        super(id);
        this.defaultSelection = defaultSelection;
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        tree = new ActionableItemsTree("tree", getRoot(), defaultSelection);
        add(tree);
        nodePanelContainer = new WebMarkupContainer("nodePanelContainer");
        nodePanelContainer.setOutputMarkupId(true);
        add(nodePanelContainer);
        refreshNodePanel();
    }

    /**
     * Shows the selected item's details (none for the root) again; the container to repaint.
     */
    public WebMarkupContainer refreshNodePanel() {
        nodePanelContainer.addOrReplace(tree.getSelectedItem() == tree.getRootNode().getUserObject()
                ? new EmptyPanel("nodePanel") : tree.getSelectedItem().newItemDetailsPanel("nodePanel"));
        return nodePanelContainer;
    }

    public abstract HierarchicActionableItem getRoot();

    public ActionableItemsTree getTree() {
        return tree;
    }

    /**
     * Shows the details of the item.
     */
    public void showNodePanel(ActionableItem item, AjaxRequestTarget target) {
        nodePanelContainer.addOrReplace(item.newItemDetailsPanel("nodePanel"));
        if (target != null) {
            target.add(nodePanelContainer);
        }
    }

    public void removeNodePanel(AjaxRequestTarget target) {
        nodePanelContainer.addOrReplace(new EmptyPanel("nodePanel"));
        if (target != null) {
            target.add(nodePanelContainer);
        }
    }

    /**
     * The components the items' actions work on: the tree, the details container and the page's modal window.
     */
    public ItemEventTargetComponents getTargetComponents() {
        return new ItemEventTargetComponents(tree, nodePanelContainer, ModalHandler.getInstanceFor(this));
    }
}
