// Stand-in for the server core's web UI: an ordered list of entities with their action links, a link that opens the
// dialog of a new one, and links that save or reset the order.
package org.talleto.common.wicket.component.panel.sortedlist;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.util.ListModel;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;

public abstract class OrderedListPanel<T> extends Panel {

    protected OrderedListPanel(String id, List<T> items) {
        super(id, new ListModel<>(items));
        add(new ListView<T>("items", (ListModel<T>) getDefaultModel()) {
            @Override
            protected void populateItem(ListItem<T> item) {
                OrderedListPanel.this.populateItem(item);
            }
        });
        add(new AjaxLink<Void>("new") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                ModalHandler handler = ModalHandler.getInstanceFor(this);
                handler.setModalPanel(newCreateItemPanel());
                handler.show(target);
            }
        });
        add(new AjaxLink<Void>("save") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                saveItems(target);
            }
        });
        add(new AjaxLink<Void>("reset") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                resetListOrder(target);
            }
        });
    }

    /**
     * A row: the entity's name and its action links.
     */
    protected void populateItem(ListItem<T> item) {
        T itemObject = item.getModelObject();
        item.add(new Label("name", getItemDisplayValue(itemObject)));
        item.add(new ListView<AbstractLink>("actions", getItemActions(itemObject, "action")) {
            @Override
            protected void populateItem(ListItem<AbstractLink> actionItem) {
                actionItem.add(actionItem.getModelObject());
            }
        });
    }

    protected abstract void saveItems(AjaxRequestTarget target);

    protected abstract void resetListOrder(AjaxRequestTarget target);

    protected abstract String getItemDisplayValue(T itemObject);

    protected abstract BaseModalPanel newUpdateItemPanel(T itemObject);

    protected abstract BaseModalPanel newCreateItemPanel();

    protected abstract List<? extends AbstractLink> getItemActions(T itemObject, String linkId);
}
