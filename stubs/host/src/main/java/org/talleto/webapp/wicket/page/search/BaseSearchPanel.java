// Stand-in for the server core's web UI: a search tab: the form ("form") with the tab's controls and its search
// button ("submit"), and the table of results ("results") with the tab's columns; a search checks the controls,
// searches and shows the results (or tells that there are none).
package org.talleto.webapp.wicket.page.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Page;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.search.ItemSearchResult;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.webapp.wicket.page.search.actionable.ActionableSearchResult;

public abstract class BaseSearchPanel<T extends ItemSearchResult> extends Panel {

    @SpringBean
    protected SearchService searchService;

    private final List<ActionableSearchResult<T>> results = new ArrayList<>();

    public BaseSearchPanel(Page parent, String id) {
        super(id);
        Form<?> form = new Form<Void>("form");
        add(form);
        addSearchComponents(form);
        addSearchButton(form, new TitledAjaxSubmitLink("submit", "Search", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                fetchResults();
                if (target != null) {
                    target.add(BaseSearchPanel.this);
                }
            }
        });
        List<IColumn<ActionableSearchResult<T>>> columns = new ArrayList<>();
        addColumns(columns);
        add(new SortableTable<ActionableSearchResult<T>>("results", columns, new SortableDataProvider<ActionableSearchResult<T>>() {
            @Override
            public java.util.Iterator<? extends ActionableSearchResult<T>> iterator(int first, int count) {
                return results.subList(first, first + count).iterator();
            }

            @Override
            public int size() {
                return results.size();
            }

            @Override
            public IModel<ActionableSearchResult<T>> model(ActionableSearchResult<T> object) {
                return Model.of(object);
            }
        }, 20));
        setOutputMarkupId(true);
    }

    /**
     * Checks the controls, searches and keeps the results; the number found.
     */
    public int fetchResults() {
        results.clear();
        try {
            validateSearchControls();
        } catch (IllegalArgumentException e) {
            error(e.getMessage());
            return 0;
        }
        ItemSearchResults<T> found = searchArtifacts();
        for (T result : found.getResults()) {
            results.add(getActionableResult(result));
        }
        if (results.isEmpty()) {
            onNoResults();
        }
        return results.size();
    }

    public List<ActionableSearchResult<T>> getResults() {
        return results;
    }

    protected void validateSearchControls() {
    }

    protected abstract void addSearchComponents(Form form);

    protected abstract Object getSearchControls();

    protected abstract void addSearchButton(Form form, TitledAjaxSubmitLink searchButton);

    protected abstract Class<? extends BaseSearchPage> getMenuPageClass();

    protected abstract void addColumns(List<IColumn<ActionableSearchResult<T>>> columns);

    public abstract String getSearchExpression();

    protected abstract ItemSearchResults<T> searchArtifacts();

    protected abstract ItemSearchResults<T> performLimitlessArtifactSearch();

    protected abstract void onNoResults();

    protected abstract ActionableSearchResult<T> getActionableResult(T searchResult);

    protected abstract boolean isLimitSearchResults();

    /**
     * The column of the found item's name.
     */
    protected class ArtifactNameColumn extends AbstractColumn<ActionableSearchResult<T>> {

        public ArtifactNameColumn(String title) {
            super(Model.of(title), "searchResult.name");
        }

        @Override
        public void populateItem(Item<ICellPopulator<ActionableSearchResult<T>>> item, String componentId,
                IModel<ActionableSearchResult<T>> rowModel) {
            item.add(new Label(componentId, rowModel.getObject().getDisplayName()));
        }
    }
}
