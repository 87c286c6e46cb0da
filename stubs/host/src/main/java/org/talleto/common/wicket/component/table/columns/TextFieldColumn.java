// Stand-in for the server core's web UI: a table column whose cells are text fields bound to a property of the row.
package org.talleto.common.wicket.component.table.columns;

import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class TextFieldColumn<T> extends AbstractColumn<T> {

    private final String expression;

    public TextFieldColumn(String title, String expression) {
        super(Model.of(title), expression);
        this.expression = expression;
    }

    @Override
    public void populateItem(Item<ICellPopulator<T>> item, String componentId, IModel<T> rowModel) {
        TextFieldPanel panel = new TextFieldPanel(componentId);
        panel.add(newTextField("textField", new PropertyModel<String>(rowModel, expression), rowModel.getObject()));
        item.add(panel);
    }

    protected TextField<String> newTextField(String id, IModel<String> model, T rowObject) {
        return new TextField<String>(id, model);
    }

    public static class TextFieldPanel extends Panel {
        public TextFieldPanel(String id) {
            super(id);
        }
    }
}
