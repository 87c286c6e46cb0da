/*
 * Builds the property search form and runs searches through the base search panel. Property sets
 * from the central config are flattened into a multimap from "set.property" keys to predefined
 * values, which feeds two linked combo boxes. Each "Add" validates the chosen pair and stores it
 * in a shared PropertySearchControls. An inner data provider rebuilds the selected-properties
 * table from those controls, with a delete action on each row. addSearchComponents creates
 * searchControls, properties and table, so it must run before any method that reads them.
 */
package org.talleto.addon.properties.search;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.properties.actionable.ActionablePropertySearchResult;
import org.talleto.addon.properties.actionable.PropertyListActionableItem;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.component.LabeledValue;
import org.talleto.common.wicket.component.combobox.ComboBox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.ListPropertySorter;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.action.callback.DeleteCallback;
import org.talleto.webapp.actionable.action.callback.DeleteCallbackAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.wicket.actionable.column.ActionsColumn;
import org.talleto.webapp.wicket.page.search.BaseSearchPage;
import org.talleto.webapp.wicket.page.search.BaseSearchPanel;
import org.talleto.webapp.wicket.page.search.actionable.ActionableSearchResult;

public class PropertySearchPanel extends BaseSearchPanel<PropertySearchResult> {

    @SpringBean
    private CentralConfigService centralConfigService;

    /**
     * Shared by the add link, the row delete callback, the data provider and every search hook; it
     * is replaced with a new instance on each addSearchComponents call.
     */
    private PropertySearchControls searchControls;
    /**
     * Assigned after the property combo's onchange behavior is attached; that behavior only runs
     * on a later Ajax request, by which time this field is set.
     */
    private ComboBox valueComboBox;
    /**
     * Re-rendered by both the add link and the delete callback after searchControls changes.
     */
    private SortableTable<PropertyListActionableItem> table;

    /**
     * Bound through PropertyModel by the literal name "propertyChoice", so renaming the field
     * breaks the binding.
     */
    @WicketProperty
    private String propertyChoice;

    /**
     * Bound through PropertyModel by the literal name "valueChoice", so renaming the field breaks
     * the binding.
     */
    @WicketProperty
    private String valueChoice;

    /**
     * Holds the predefined properties and values
     */
    private LinkedHashMultimap<String, String> properties;
    /**
     * Read by populateMap to fill the combo choices and by getProperty to resolve a typed
     * "set.name" choice.
     */
    private List<PropertySet> availablePropertySets;

    /**
     * Rows are cached in list, but that list is rebuilt from searchControls on every size() call,
     * so it never drifts far from the controls.
     */
    private class PropertyDataProvider extends SortableDataProvider<PropertyListActionableItem> {
        List<PropertyListActionableItem> list = Lists.newArrayList();

        private PropertyDataProvider() {
            // The default sort uses the same "propertyName" property as the sortable Property
            // column; loadData here needs searchControls already created.
            setSort("propertyName", SortOrder.ASCENDING);
            loadData();
        }

        @Override
        public Iterator<PropertyListActionableItem> iterator(int first, int count) {
            // Sorts the whole list in place, then slices one page. For 30 rows and a page size of
            // 25, the second page calls first=25, count=5, giving subList(25, 30).
            ListPropertySorter.sort(list, getSort());
            List<PropertyListActionableItem> listToReturn = list.subList(first, first + count);
            return listToReturn.iterator();
        }

        @Override
        public int size() {
            // Reloading here makes added or removed entries show without an explicit refresh,
            // because the table asks for size before asking for rows.
            loadData();
            return list.size();
        }

        @Override
        public IModel<PropertyListActionableItem> model(PropertyListActionableItem object) {
            // Rows are wrapped in a plain Model and are not reloaded between requests.
            return new Model(object);
        }

        private void loadData() {
            list.clear();

            // Leaves the list empty when the controls map is uninitialized or has no entries, so
            // the table shows no rows.
            if (!searchControls.isMapInitialized() || searchControls.isEmpty()) {
                return;
            }

            // Deleting a row drops every value of that property, rebuilds the rows, and re-renders
            // both the table and the feedback panel in the same Ajax request.
            DeleteCallback callback = new DeleteCallback() {
                @Override
                public void onDelete(ItemEvent e) {
                    AjaxRequestTarget target = e.getTarget();
                    PropertyListActionableItem propertyListActionableItem = (PropertyListActionableItem) e.getSource();
                    String propertyName = propertyListActionableItem.getPropertyName();
                    searchControls.removeAll(propertyName);
                    loadData();
                    target.add(table);
                    info("Property " + propertyName + " was removed successfully.");
                    AjaxUtils.refreshFeedback(target);
                }
            };
            ItemAction deleteAction = new DeleteCallbackAction(callback);
            // One action list instance is passed to every row built below.
            List<ItemAction> actions = Arrays.asList(deleteAction);

            Set<String> keys = searchControls.keySet();
            // Produces one row per property key, carrying all of that key's values together.
            for (String key : keys) {
                Set<String> values = searchControls.get(key);
                list.add(new PropertyListActionableItem(key, values, actions));
            }
        }
    }

    public PropertySearchPanel(Page parent, String id) {
        super(parent, id);
    }

    @Override
    protected void validateSearchControls() {
        // Either failure is reported by throwing IllegalArgumentException with a user-facing
        // message.
        if (searchControls.isEmpty()) {
            throw new IllegalArgumentException("Please add at least one property key/value(s) to search for.");
        }

        if (searchControls.isWildcardsOnly()) {
            throw new IllegalArgumentException("Search term containing only wildcards is not permitted");
        }
    }

    @Override
    protected void addSearchComponents(final Form form) {
        // A fresh multimap and fresh controls mean that any earlier selections are discarded
        // whenever the components are rebuilt.
        properties = LinkedHashMultimap.create();
        searchControls = new PropertySearchControls();

        CentralConfigDescriptor descriptor = centralConfigService.getDescriptor();
        availablePropertySets = descriptor.getPropertySets();
        // Must follow the availablePropertySets assignment, because populateMap iterates over that
        // list.
        populateMap();

        Set<String> propertiesKeys = properties.keySet();

        ComboBox propertyComboBox = new ComboBox("propertyComboBox", new PropertyModel(this, "propertyChoice"),
                Lists.newArrayList(propertiesKeys));
        // On a property change, the value choices are replaced and the first value, or null, is
        // selected; the combo's parent is re-rendered, which is why the value combo outputs a
        // markup id.
        propertyComboBox.add(new AjaxFormComponentUpdatingBehavior("onchange") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                List<String> valueList = getValueList();
                valueComboBox.setChoices(valueList);
                if (!valueList.isEmpty()) {
                    valueComboBox.setDefaultModelObject(valueList.get(0));
                } else {
                    valueComboBox.setDefaultModelObject(null);
                }
                target.add(valueComboBox.getParent());
            }
        });

        // LinkedHashMultimap keeps keys in insertion order, so the default is the first property
        // of the first set, and the value list below matches it.
        if (!propertiesKeys.isEmpty()) {
            propertyChoice = propertiesKeys.iterator().next();
        }
        form.add(propertyComboBox);

        // Depends on propertyChoice having just been defaulted above; a null choice yields an
        // empty list.
        List<String> valueList = getValueList();
        valueComboBox = new ComboBox("valueComboBox", new PropertyModel(this, "valueChoice"), valueList);
        valueComboBox.setOutputMarkupId(true);
        if (!valueList.isEmpty()) {
            valueComboBox.setDefaultModelObject(valueList.get(0));
        }
        form.add(valueComboBox);

        form.add(new TitledAjaxSubmitLink("add", "Add", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                // Clears earlier messages so that only this submit's errors or results appear.
                Session.get().cleanupFeedbackMessages();
                Property property = validateEntry();
                if (property == null) {
                    AjaxUtils.refreshFeedback(target);
                    return;
                }

                // An open property accepts values outside its predefined list; the flag is stored
                // with the entry.
                boolean isPropertyOpen = !property.isClosedPredefinedValues();
                searchControls.put(propertyChoice, valueChoice, isPropertyOpen);
                target.add(table);
                AjaxUtils.refreshFeedback(target);
            }
        });

        form.add(new HelpBubble("searchHelp", "Select one of the predefined properties or type in a custom property " +
                "name to search for.\nYou can add multiple property values to your search."));

        form.add(new LabeledValue("tableTitle", "Selected Search Properties"));

        table = createValuesTable();
        table.setOutputMarkupId(true);
        form.add(table);
    }

    @Override
    protected PropertySearchControls getSearchControls() {
        return searchControls;
    }

    /**
     * A property with no predefined values maps to a single null entry, so this returns [null] and
     * the value combo defaults to null. A custom name not in the map returns an empty list.
     */
    private List<String> getValueList() {
        if (propertyChoice == null || properties.isEmpty()) {
            return Collections.emptyList();
        }
        return Lists.newArrayList(properties.get(propertyChoice));
    }

    private Property validateEntry() {
        String invalidPropertyErrorMessage = "Please choose or enter a valid property to add";
        if (StringUtils.isBlank(propertyChoice)) {
            error(invalidPropertyErrorMessage);
            return null;
        }

        // "build.status" splits into set "build" and name "status". Any other part count, such as
        // "a.b.c", keeps the whole string as the name with no set, so getProperty returns null.
        String[] propertyAttributes = StringUtils.split(propertyChoice, ".");
        String name;
        String propertySetName = null;
        if (propertyAttributes.length == 2) {
            propertySetName = propertyAttributes[0];
            name = propertyAttributes[1];
        } else {
            name = propertyChoice;
        }

        Property property = getProperty(propertySetName, name);

        // An unknown or custom property becomes an open property with no predefined values, so the
        // blank-value check below never rejects it.
        if (property == null) {
            property = new Property();
            property.setClosedPredefinedValues(false);
            property.setMultipleChoice(false);
            property.setName(name);
            property.setPredefinedValues(new ArrayList<PredefinedValue>());
        }

        // Only closed properties require a value; open ones may be added with a blank value.
        if (property.isClosedPredefinedValues() && StringUtils.isBlank(valueChoice)) {
            error("Please choose or enter a value to add");
            return null;
        }
        // Duplicates are matched on the full choice string plus the value, so the same value under
        // a different key is allowed.
        if (searchControls.containsEntry(propertyChoice, valueChoice)) {
            error("The entry you have chosen or entered already exists");
            return null;
        }
        return property;
    }

    @Override
    protected void addSearchButton(Form form, TitledAjaxSubmitLink searchButton) {
        form.add(searchButton);
    }

    @Override
    protected Class<? extends BaseSearchPage> getMenuPageClass() {
        return PropertySearchPage.class;
    }

    @Override
    protected void addColumns(List<IColumn<ActionableSearchResult<PropertySearchResult>>> columns) {
        // These columns describe search results, unlike getColumns, which describes the
        // selected-properties table.
        columns.add(new ActionsColumn(""));
        columns.add(new ArtifactNameColumn("Property Container"));
        columns.add(new PropertyColumn(Model.of("Path"), "searchResult.relDirPath", "searchResult.relDirPath"));
        columns.add(new PropertyColumn(Model.of("Repository"), "searchResult.repoKey", "searchResult.repoKey"));
    }

    @Override
    public String getSearchExpression() {
        return searchControls.getValue();
    }

    @Override
    protected ItemSearchResults<PropertySearchResult> searchArtifacts() {
        return search(searchControls);
    }

    @Override
    protected ItemSearchResults<PropertySearchResult> performLimitlessArtifactSearch() {
        // Working on a copy keeps the panel's own controls limited after this unlimited search.
        PropertySearchControls controlsCopy = new PropertySearchControls(searchControls);
        controlsCopy.setLimitSearchResults(false);
        return search(controlsCopy);
    }

    @Override
    protected void onNoResults() {
        // The expression is HTML-escaped before it is embedded in the warning text.
        Session.get().warn(String.format("No matches found for '%s'.",
                StringEscapeUtils.escapeHtml(searchControls.getValue())));
    }

    @Override
    protected ActionableSearchResult<PropertySearchResult> getActionableResult(PropertySearchResult searchResult) {
        return new ActionablePropertySearchResult(searchResult);
    }

    @Override
    protected boolean isLimitSearchResults() {
        return searchControls.isLimitSearchResults();
    }

    private ItemSearchResults<PropertySearchResult> search(PropertySearchControls controls) {
        // Both the limited and the unlimited searches go through this single AQL property search
        // call.
        return searchService.searchPropertyAql(controls);
    }

    private void populateMap() {
        for (PropertySet propertySet : availablePropertySets) {
            String setName = propertySet.getName();
            List<Property> propertyList = propertySet.getProperties();
            for (Property property : propertyList) {
                // The "setName.propertyName" key format is the one validateEntry splits on "." to
                // find the set again.
                String key = setName + "." + property.getName();
                List<PredefinedValue> valueList = property.getPredefinedValues();
                if (valueList.isEmpty()) {
                    // A null value keeps the key in the multimap even though the property has no
                    // predefined values.
                    properties.put(key, null);
                } else {
                    for (PredefinedValue value : valueList) {
                        properties.put(key, value.getValue());
                    }
                }
            }
        }
    }

    private SortableTable<PropertyListActionableItem> createValuesTable() {
        PropertyDataProvider provider = new PropertyDataProvider();
        // The table shows 25 rows per page, which sets the count passed to the provider's
        // iterator.
        return new SortableTable<>("propertiesTable", getColumns(), provider, 25);
    }

    private List<IColumn<PropertyListActionableItem>> getColumns() {
        return Lists.newArrayList(
                new ActionsColumn(""),
                new PropertyColumn(Model.of("Property"), "propertyName", "propertyName"),
                new PropertyColumn(Model.of("Value(s)"), "propertyValues", "propertyValues"));
    }


    /**
     * Returns a property from the supplied property set. If either the property set name or the property name is
     * blank, or no property set with that name exists, returns null.
     *
     * @param propertySetName The specific property set name to search in
     * @param propertyName    The property name to search for
     * @return The property if found, otherwise, null.
     */
    private Property getProperty(String propertySetName, String propertyName) {
        if (StringUtils.isBlank(propertySetName) || StringUtils.isBlank(propertyName)) {
            return null;
        }

        for (PropertySet propertySet : availablePropertySets) {
            // Only the first set with a matching name is checked; its getProperty result, possibly
            // null, is returned directly.
            if (propertySet.getName().equals(propertySetName)) {
                return propertySet.getProperty(propertyName);
            }
        }
        return null;
    }
}
