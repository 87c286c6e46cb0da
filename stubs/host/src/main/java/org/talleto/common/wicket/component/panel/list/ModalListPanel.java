// Stand-in for the server core's web UI: a titled table of items, each with edit and delete links, a link that opens
// the dialog of a new item and an export link; the dialogs open in the page's modal window.
package org.talleto.common.wicket.component.panel.list;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.common.wicket.component.links.DownloadButton;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.modal.links.ModalShowLink;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;

public abstract class ModalListPanel<T> extends Panel {

    private final SortableTable<T> table;

    protected ModalListPanel(String id) {
        super(id);
        add(new Label("title", new Model<String>() {
            @Override
            public String getObject() {
                return getTitle();
            }
        }));
        add(new ModalShowLink("new", "New") {
            @Override
            protected BaseModalPanel getModelPanel() {
                return newCreateItemPanel();
            }
        });
        add(newExportLink("export"));
        List<IColumn<T>> columns = new ArrayList<>();
        columns.add(new AbstractColumn<T>(Model.of("")) {
            @Override
            public void populateItem(Item<ICellPopulator<T>> cellItem, String componentId, IModel<T> rowModel) {
                cellItem.add(new LinksPanel(componentId, rowModel.getObject()));
            }
        });
        addColumns(columns);
        table = new SortableTable<>("table", columns, new ListDataProvider(), getItemsPerPage());
        add(table);
    }

    public SortableTable<T> getTable() {
        return table;
    }

    public abstract String getTitle();

    /**
     * The items shown (read each time the table is drawn).
     */
    protected abstract List<T> getList();

    protected abstract void addColumns(List<? super IColumn<T>> columns);

    protected abstract BaseModalPanel newCreateItemPanel();

    protected abstract BaseModalPanel newUpdateItemPanel(T itemObject);

    protected abstract String getDeleteConfirmationText(T itemObject);

    protected abstract void deleteItem(T itemObject, AjaxRequestTarget target);

    protected int getItemsPerPage() {
        return 15;
    }

    /**
     * No export by default (a hidden link).
     */
    protected DownloadButton newExportLink(String id) {
        DownloadButton button = new DownloadButton(id, "Export") {
            @Override
            protected org.apache.wicket.util.resource.StringResourceStream getResourceStream() {
                return null;
            }

            @Override
            protected String getFileName() {
                return null;
            }
        };
        button.setVisible(false);
        return button;
    }

    private class ListDataProvider extends SortableDataProvider<T> {
        @Override
        public Iterator<? extends T> iterator(int first, int count) {
            List<T> items = new ArrayList<>(getList());
            ListPropertySorter.sort(items, getSort());
            return items.subList(first, Math.min(items.size(), first + count)).iterator();
        }

        @Override
        public int size() {
            return getList().size();
        }

        @Override
        public IModel<T> model(T object) {
            return new org.apache.wicket.model.AbstractReadOnlyModel<T>() {
                @Override
                public T getObject() {
                    return object;
                }
            };
        }
    }

    /**
     * The edit and delete links of a row.
     */
    public class LinksPanel extends Panel {
        public LinksPanel(String id, final T itemObject) {
            super(id);
            add(new ModalShowLink("edit", "Edit") {
                @Override
                protected BaseModalPanel getModelPanel() {
                    return newUpdateItemPanel(itemObject);
                }
            });
            add(new TitledAjaxLink("delete", "Delete") {
                @Override
                public void onClick(AjaxRequestTarget target) {
                    deleteItem(itemObject, target);
                }
            });
        }
    }

    /**
     * A toolbar of the list; none by default.
     */
    protected org.apache.wicket.Component newToolbar(String id) {
        return null;
    }
}
