// Stand-in for the server core's web UI: a table column with the links of the actions on each row's item.
package org.talleto.webapp.wicket.actionable.column;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ActionsColumn<T> extends AbstractColumn<T> {

    public ActionsColumn(String title) {
        super(Model.of(title));
    }

    /**
     * The links of the row's item (none by default).
     */
    protected Collection<? extends AbstractLink> getLinks(T actionable, String panelId) {
        return new ArrayList<>();
    }

    /**
     * The actions of the row's item (an item of the repository browser's kind); none for another row.
     */
    protected java.util.Set<org.talleto.webapp.actionable.action.ItemAction> getActions(T actionable) {
        if (actionable instanceof org.talleto.addon.model.license.ModuleLicenseModelWicket) {
            return ((org.talleto.addon.model.license.ModuleLicenseModelWicket) actionable).getActions();
        }
        return new java.util.HashSet<>();
    }

    @Override
    public void populateItem(Item<ICellPopulator<T>> cellItem, String componentId, IModel<T> rowModel) {
        cellItem.add(new Label(componentId, ""));
    }
}
