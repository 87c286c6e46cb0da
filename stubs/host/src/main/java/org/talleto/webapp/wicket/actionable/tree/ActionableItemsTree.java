// Stand-in for the server core's web UI: a tree of actionable items (children loaded when a node is expanded); a
// click selects the node (and expands or collapses it) and shows its details in the tree browser.
package org.talleto.webapp.wicket.actionable.tree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.Model;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.model.HierarchicActionableItem;
import org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel;

public class ActionableItemsTree extends Panel {

    private final ActionableItemTreeNode root;
    private final Set<ActionableItemTreeNode> expanded = new HashSet<>();
    private final Set<ActionableItemTreeNode> loaded = new HashSet<>();
    private ActionableItemTreeNode selected;

    public ActionableItemsTree(String id, HierarchicActionableItem rootItem, DefaultTreeSelection defaultSelection) {
        super(id);
        setOutputMarkupId(true);
        root = new ActionableItemTreeNode(rootItem);
        expand(root);
        selected = defaultSelection.getNodeAt(root, defaultSelection.getDefaultSelectionTreePath());
        if (selected != root) {
            expand(selected);
        }
        add(new ListView<ActionableItemTreeNode>("node", new AbstractReadOnlyModel<List<ActionableItemTreeNode>>() {
            @Override
            public List<ActionableItemTreeNode> getObject() {
                List<ActionableItemTreeNode> nodes = new ArrayList<>();
                addVisible(root, nodes);
                return nodes;
            }
        }) {
            @Override
            protected void populateItem(ListItem<ActionableItemTreeNode> listItem) {
                final ActionableItemTreeNode node = listItem.getModelObject();
                AjaxLink<Void> link = new AjaxLink<Void>("link") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        if (expanded.contains(node)) {
                            expanded.remove(node);
                        } else {
                            expand(node);
                        }
                        selected = node;
                        findParent(TreeBrowsePanel.class).showNodePanel(node.getUserObject(), target);
                        target.add(ActionableItemsTree.this);
                    }
                };
                link.add(new Label("label", node.getUserObject().getDisplayName()));
                link.add(new AttributeAppender("class", Model.of(node.getUserObject().getCssClass()), " "));
                listItem.add(link);
                listItem.add(new AttributeAppender("style", Model.of("padding-left:" + node.getLevel() + "em"), ";"));
            }
        }.setReuseItems(false));
    }

    private void addVisible(ActionableItemTreeNode node, List<ActionableItemTreeNode> nodes) {
        nodes.add(node);
        if (expanded.contains(node)) {
            for (Enumeration children = node.children(); children.hasMoreElements(); ) {
                addVisible((ActionableItemTreeNode) children.nextElement(), nodes);
            }
        }
    }

    private void expand(ActionableItemTreeNode node) {
        expanded.add(node);
        if (loaded.add(node) && node.getUserObject() instanceof HierarchicActionableItem) {
            AuthorizationService authService = ContextHelper.get().getAuthorizationService();
            for (ActionableItem child : ((HierarchicActionableItem) node.getUserObject()).getChildren(authService)) {
                child.filterActions(authService);
                node.add(new ActionableItemTreeNode(child));
            }
        }
    }

    /**
     * Shows the selected item's details again (e.g. after its properties changed); the component to repaint.
     */
    public org.apache.wicket.Component refreshDisplayPanel() {
        return findParent(TreeBrowsePanel.class).refreshNodePanel();
    }

    public ActionableItemTreeNode getRootNode() {
        return root;
    }

    public ActionableItem getSelectedItem() {
        return selected.getUserObject();
    }

    /**
     * The node of the item (compared by identity), null when the tree shows none.
     */
    public ActionableItemTreeNode searchNode(ActionableItem item) {
        for (Enumeration nodes = root.breadthFirstEnumeration(); nodes.hasMoreElements(); ) {
            ActionableItemTreeNode node = (ActionableItemTreeNode) nodes.nextElement();
            if (node.getUserObject() == item) {
                return node;
            }
        }
        return null;
    }

    public void removeItemNodeFromParent(ActionableItem item) {
        ActionableItemTreeNode node = searchNode(item);
        if (node != null && node.getParent() != null) {
            ActionableItemTreeNode parent = (ActionableItemTreeNode) node.getParent();
            parent.remove(node);
            if (selected == node) {
                selected = parent;
            }
        }
    }

    /**
     * Collapses the node; its children are loaded again when it is expanded.
     */
    public void collapseItemNode(ActionableItem item) {
        ActionableItemTreeNode node = searchNode(item);
        if (node != null) {
            expanded.remove(node);
            loaded.remove(node);
            node.removeAllChildren();
        }
    }
}
