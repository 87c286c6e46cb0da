/*
 * Provides a modal form that creates or edits a Property of a PropertySet: its name, its value
 * type (any value, single select or multi select) and a table of predefined values. The
 * constructor copies the entity's predefined values into the working list predefinedValues. The
 * table's data provider, the add row, the delete callback and the default checkboxes all read or
 * change that one list, and refreshTable reloads the provider after each change. On submit,
 * validateProperty checks the name and, for closed types, that the list is not empty; then the
 * name, type flags and working list are copied onto the entity, and on create the entity is added
 * to the set. A click on a type radio is refused when the new type is not multi select and more
 * than one value is marked default.
 */
package org.talleto.addon.properties.config.property;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.properties.actionable.PredefinedValueActionableItem;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.ajax.NoAjaxIndicatorDecorator;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.CreateUpdatePanel;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.links.ModalCloseLink;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.component.table.columns.TextFieldColumn;
import org.talleto.common.wicket.component.table.columns.checkbox.StyledCheckboxColumn;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.ListPropertySorter;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.property.PropertyType;
import org.talleto.webapp.actionable.action.callback.DeleteCallback;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.wicket.actionable.column.ActionsColumn;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.util.validation.NameValidator;
import org.talleto.webapp.wicket.util.validation.XsdNCNameValidator;

/**
 * Setting property creation/update/editing
 */
public class PropertyCreateUpdatePanel extends CreateUpdatePanel<Property> {

    @SpringBean
    private CentralConfigService centralConfigService;

    public String getTitle() {
        // The resource key is built from the action's name, lowercased with the English locale so
        // it comes out the same under any default locale; an action named UPDATE looks up
        // "property.title.update".
        return getLocalizer().getString("property.title." + action.name().toLowerCase(Locale.ENGLISH), this);
    }

    /**
     * The set this property belongs to, taken from the list panel; it is used for the
     * name-existence checks and, on create, to receive the new property.
     */
    private PropertySet propertySet;

    /**
     * Bound through a PropertyModel to the name text field, so it holds the edited name until
     * submit copies it onto the entity.
     */
    @WicketProperty
    private String name;

    /**
     * Shows the working list predefinedValues as actionable items; its list holds wrappers built
     * once by loadData, so it must be reloaded after predefinedValues changes.
     */
    private class ValueDataProvider extends SortableDataProvider<PredefinedValueActionableItem> {

        private List<PredefinedValueActionableItem> list;

        private ValueDataProvider() {
            // The sort is set before the first loadData, so the first page already comes out
            // ordered by value ascending.
            setSort("predefinedValue.value", SortOrder.ASCENDING);
            loadData();
        }

        public Iterator<PredefinedValueActionableItem> iterator(int first, int count) {
            // Sorts the whole list in place on every page request, then slices it; with 23 values
            // and 10 rows a page, the third page asks for first 20 and count 3.
            ListPropertySorter.sort(list, getSort());
            List<PredefinedValueActionableItem> listToReturn = list.subList(first, first + count);
            return listToReturn.iterator();
        }

        public int size() {
            return list.size();
        }

        @Override
        public IModel<PredefinedValueActionableItem> model(PredefinedValueActionableItem object) {
            // The raw cast is needed because the Model is built without type arguments.
            return (IModel) new Model(object);
        }

        public void setData(List<PredefinedValueActionableItem> data) {
            this.list = data;
        }

        /**
         * Each call builds new wrappers from the current predefinedValues and replaces the old
         * list.
         */
        public void loadData() {
            setData(getActionableItems());
        }

        public List<PredefinedValueActionableItem> getActionableItems() {
            // One callback is shared by all the wrappers built in this call.
            DeleteCallback callback = new DeleteCallback() {
                public void onDelete(ItemEvent e) {
                    AjaxRequestTarget target = e.getTarget();
                    // The check uses the type currently chosen in the panel, not the saved one:
                    // under single select with one value left, the delete is refused and the list
                    // is left unchanged.
                    if (predefinedValues.size() == 1 && propType.isClosedList()) {
                        //A closed value list property must contain at least one predefined value.
                        error("A closed value list property must contain at least one predefined value.");
                    } else {
                        PredefinedValueActionableItem predefinedValueActionableItem =
                                (PredefinedValueActionableItem) e.getSource();
                        PredefinedValue value = predefinedValueActionableItem.getPredefinedValue();
                        // set items back to the provider + table
                        predefinedValues.remove(value);
                        // The wrappers are rebuilt so that the deleted row drops out of the table.
                        refreshTable(target);
                        info("Predefined value " + value.getValue() + " was deleted successfully.");
                    }
                    // Feedback is refreshed in both branches so that either the error or the
                    // success message shows.
                    AjaxUtils.refreshFeedback(target);
                }
            };

            List<PredefinedValueActionableItem> valueActionableItemArrayList = new ArrayList<PredefinedValueActionableItem>();
            for (PredefinedValue value : predefinedValues) {
                valueActionableItemArrayList.add(new PredefinedValueActionableItem(value, callback));
            }
            return valueActionableItemArrayList;
        }

    }

    /**
     * Edits the value string of each row in place through the property path predefinedValue.value.
     */
    private static class ValueTextFieldColumn extends TextFieldColumn<PredefinedValueActionableItem> {

        private ValueTextFieldColumn() {
            super("Value Name", "predefinedValue.value");
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        protected TextField<String> newTextField(String id, IModel<String> model,
                PredefinedValueActionableItem rowObject) {
            TextField<String> textField = super.newTextField(id, model, rowObject);
            // The label names the field in required and validator messages.
            textField.setLabel((IModel) Model.of("Value Name"));
            textField.setOutputMarkupId(true);
            textField.setRequired(true);
            textField.add(new NameValidator("Invalid Value Name '%s'"));
            // On each change the value is validated and pushed to the model; onUpdate runs when it
            // is valid and onError when it is not, and both refresh feedback so messages show at
            // once.
            textField.add(new AjaxFormComponentUpdatingBehavior("onchange") {

                @Override
                protected void onUpdate(AjaxRequestTarget target) {
                    AjaxUtils.refreshFeedback();
                }

                @Override
                protected void onError(AjaxRequestTarget target, RuntimeException e) {
                    super.onError(target, e);
                    AjaxUtils.refreshFeedback();
                }

                @Override
                protected IAjaxCallDecorator getAjaxCallDecorator() {
                    return new NoAjaxIndicatorDecorator();
                }
            });
            return textField;
        }
    }

    /**
     * Binds each row's checkbox to the predefined value's defaultValue flag.
     */
    private class DefaultCheckboxColumn extends StyledCheckboxColumn<PredefinedValueActionableItem> {

        private DefaultCheckboxColumn() {
            super("Default", "predefinedValue.defaultValue", "predefinedValue.defaultValue");
        }

        @Override
        protected FormComponent newCheckBox(String id, IModel<Boolean> model, final PredefinedValueActionableItem rowObject) {
            FormComponent checkbox = super.newCheckBox(id, model, rowObject);
            checkbox.setOutputMarkupId(true);
            checkbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {

                @Override
                protected IAjaxCallDecorator getAjaxCallDecorator() {
                    return new NoAjaxIndicatorDecorator();
                }

                @SuppressWarnings({"unchecked"})
                @Override
                protected void onUpdate(AjaxRequestTarget target) {
                    PredefinedValue value = rowObject.getPredefinedValue();
                    // Keeps a single default unless the type is multi select: with a (default) and
                    // b under single select, checking b clears a; under multi select both stay
                    // checked. Unchecking a box changes nothing else.
                    if (value.isDefaultValue() && !propType.equals(PropertyType.MULTI_SELECT)) {
                        for (PredefinedValue predefinedValue : predefinedValues) {
                            if (!value.equals(predefinedValue)) {
                                predefinedValue.setDefaultValue(false);
                            }
                        }
                        // The other rows' flags were changed on the server, so every
                        // StyledCheckbox in the table is re-rendered to show them.
                        target.addChildren(valuesTable, StyledCheckbox.class);
                    }
                }
            });
            return checkbox;
        }
    }

    @WicketProperty
    private PropertyType propType = PropertyType.ANY_VALUE;

    private ValueDataProvider provider;
    private SortableTable<PredefinedValueActionableItem> valuesTable;
    /**
     * The working copy of the predefined values that all the table actions edit; it reaches the
     * entity only on a successful submit.
     */
    private List<PredefinedValue> predefinedValues = new ArrayList<PredefinedValue>();
    /**
     * Kept as a field so OnPropTypeChangedBehavior can re-render it and put back the radio
     * selection after a refused change.
     */
    private RadioGroup propTypeRadioGroup;

    public PropertyCreateUpdatePanel(CreateUpdateAction action, Property property,
            PropertiesListPanel propertiesListPanel) {

        // The superclass sets the action and the entity that populateList and isCreate read below.
        super(action, property);
        this.propertySet = propertiesListPanel.getPropertySet();
        setInitialWidth(500);

        // This must run before createValuesTable, because the provider's constructor builds its
        // wrappers from predefinedValues at once.
        populateList();

        add(form);

        TitledBorder border = new TitledBorder("propertyBorder");
        form.add(border);

        RequiredTextField<String> nameTextField = new RequiredTextField<String>("name", new PropertyModel<String>(this, "name"));
        setDefaultFocusField(nameTextField);
        // The name syntax validators are added only on create; on update the field is still
        // required, and validateProperty still checks that the name is unique.
        if (isCreate()) {
            nameTextField.add(new NameValidator("Invalid Property Name  '%s'"));
            nameTextField.add(new XsdNCNameValidator("Invalid Property Name  '%s'"));
        }
        // Writes the current name through the PropertyModel into the name field of this panel, so
        // the form opens with it.
        nameTextField.setDefaultModelObject(property.getName());

        border.add(nameTextField);
        border.add(new SchemaHelpBubble("name.help"));

        // The flags are checked in order, so a property that is both multiple choice and closed is
        // shown as multi select.
        if (!isCreate()) {
            if (entity.isMultipleChoice()) {
                propType = PropertyType.MULTI_SELECT;
            } else if (entity.isClosedPredefinedValues()) {
                propType = PropertyType.SINGLE_SELECT;
            } else {
                propType = PropertyType.ANY_VALUE;
            }
        }

        propTypeRadioGroup = new RadioGroup<PropertyType>("propType", new PropertyModel<PropertyType>(this, "propType"));
        propTypeRadioGroup.setRenderBodyOnly(false);
        propTypeRadioGroup.setOutputMarkupId(true);
        border.add(propTypeRadioGroup);

        // Each radio's model holds its enum value, which OnPropTypeChangedBehavior reads on a
        // click.
        Radio anyValue = new Radio("anyValue", new Model(PropertyType.ANY_VALUE));
        propTypeRadioGroup.add(anyValue);
        anyValue.add(new OnPropTypeChangedBehavior());
        propTypeRadioGroup.add(new HelpBubble("anyValue.help", new ResourceModel("anyValue.help")));
        Radio multiSelect = new Radio("multiSelect", new Model(PropertyType.MULTI_SELECT));
        propTypeRadioGroup.add(multiSelect);
        multiSelect.add(new OnPropTypeChangedBehavior());
        propTypeRadioGroup.add(new HelpBubble("multiSelect.help", new ResourceModel("multiSelect.help")));
        Radio singleSelect = new Radio("singleSelect", new Model(PropertyType.SINGLE_SELECT));
        propTypeRadioGroup.add(singleSelect);
        singleSelect.add(new OnPropTypeChangedBehavior());
        propTypeRadioGroup.add(new HelpBubble("singleSelect.help", new ResourceModel("singleSelect.help")));

        valuesTable = createValuesTable();
        border.add(valuesTable);

        form.add(new ModalCloseLink("cancel"));
        TitledAjaxSubmitLink submit = createSubmitButton(propertiesListPanel);
        form.add(submit);
        form.add(new DefaultButtonBehavior(submit));
    }

    private TitledAjaxSubmitLink createSubmitButton(final PropertiesListPanel propertiesListPanel) {
        String submitCaption = isCreate() ? "Create" : "Save";
        return new TitledAjaxSubmitLink("submit", submitCaption, form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                // When validation fails the entity is left untouched and the modal stays open with
                // the errors shown.
                if (!validateProperty()) {
                    AjaxUtils.refreshFeedback(target);
                    return;
                }
                // The opening quote is kept here and each message closes it; a name of color gives
                // "Property 'color' successfully created".
                String propertyName = "Property '" + name;
                entity.setName(name);
                entity.setClosedPredefinedValues(propType.isClosedList());
                entity.setMultipleChoice(propType.isMultipleChoice());
                entity.setPredefinedValues(predefinedValues);

                String message;
                if (isCreate()) {
                    // Only create adds to the set; update changes the entity object passed to the
                    // constructor in place.
                    propertySet.addProperty(entity);
                    message = propertyName + "' successfully created";
                } else {
                    message = propertyName + "' successfully updated";
                }

                // The message is put on the page rather than on this panel, because the panel's
                // modal is closed just after.
                getPage().info(message);
                AjaxUtils.refreshFeedback(target);
                ModalHandler.closeCurrent(target);
                // The list panel is re-rendered so the new or changed property shows.
                target.add(propertiesListPanel);
            }
        };
    }

    private boolean validateProperty() {
        // On create, an existing name is refused. On update, an existing name is refused only when
        // it differs from the original (renaming onto another property). A missing name is refused
        // only when it equals the original, meaning that property is no longer in the set.
        // Renaming to a free name passes.
        boolean propertyExists = propertySet.isPropertyExists(name);
        String existingPropertyName = entity.getName();
        if (propertyExists) {
            if (isCreate() || !name.equals(existingPropertyName)) {
                error("Property " + name + " already exists");
                return false;
            }
        } else {
            if (!isCreate() && name.equals(existingPropertyName)) {
                error("Property " + name + " no longer exists");
                return false;
            }
        }

        // A closed type (single select) needs at least one predefined value.
        if (propType.isClosedList() && predefinedValues.isEmpty()) {
            error("Please add predefined values to closed value list property");
            return false;
        }

        return true;
    }

    /**
     * Creates the values table
     */
    private SortableTable<PredefinedValueActionableItem> createValuesTable() {
        // Stored in the field so refreshTable can reload it later.
        provider = new ValueDataProvider();
        SortableTable<PredefinedValueActionableItem> table =
                new SortableTable<PredefinedValueActionableItem>("valuesTable", getColumns(), provider, 10);
        table.setOutputMarkupId(true);
        // The add row is given the working list and the table; after a value is added, the
        // provider is reloaded so the new row shows.
        table.addBottomToolbar(new AddValueRow(predefinedValues, table) {
            protected void onValueAdded(AjaxRequestTarget target, PredefinedValue value) {
                refreshTable(target);
                info("Successfully added predefined value '" + value.getValue() + "'");
                AjaxUtils.refreshFeedback(target);
            }
        });

        return table;
    }

    /**
     * Returns the columns to render in the table
     *
     * @return A list of columns
     */
    private List<IColumn<PredefinedValueActionableItem>> getColumns() {
        List<IColumn<PredefinedValueActionableItem>> columns = Lists.newArrayList();
        // Columns render in this order: row actions, value name, default flag.
        columns.add(new ActionsColumn(""));
        columns.add(new ValueTextFieldColumn());
        columns.add(new DefaultCheckboxColumn());
        return columns;
    }

    @SuppressWarnings({"unchecked"})
    private void refreshTable(AjaxRequestTarget target) {
        // The wrappers are rebuilt before the table is added, otherwise the re-render would still
        // show the old rows.
        provider.loadData();
        target.add(valuesTable);
    }

    private void populateList() {
        // Copies are made so that table edits do not touch the entity's own value objects;
        // cancelling leaves the entity's values as they were.
        predefinedValues.clear();
        List<PredefinedValue> valueList = entity.getPredefinedValues();
        for (PredefinedValue predefinedValue : valueList) {
            // need a new instance of predefined value here
            predefinedValues.add(
                    new PredefinedValue(predefinedValue.getValue(), predefinedValue.isDefaultValue()));
        }
    }

    /**
     * Returns the number of predefined values designated as default
     *
     * @return int default values count
     */
    public
    @SuppressWarnings({"UnusedDeclaration"})
    int getDefaultValueCount() {
        // Counts the values flagged default; OnPropTypeChangedBehavior uses the count to refuse a
        // change to a type that allows only one default.
        int defaultCount = 0;
        for (PredefinedValue predefinedValue : predefinedValues) {
            if (predefinedValue.isDefaultValue()) {
                defaultCount++;
            }
        }
        return defaultCount;
    }

    /**
     * Fires on each radio's click and changes propType straight away, without waiting for a form
     * submit.
     */
    private class OnPropTypeChangedBehavior extends AjaxEventBehavior {
        private OnPropTypeChangedBehavior() {
            super("onclick");
        }

        @Override
        protected void onEvent(AjaxRequestTarget target) {
            PropertyType value = (PropertyType) getComponent().getDefaultModelObject();
            // With two values marked default, a click on single select or on any value is refused;
            // re-rendering the radio group sets the browser's selection back to the current
            // propType.
            if (!value.equals(PropertyType.MULTI_SELECT) && getDefaultValueCount() > 1) {
                //Please define a single default predefined value before changing value type.
                error("Please define a single default predefined value before changing value type.");
                target.add(propTypeRadioGroup);
            } else {
                propType = value;
            }
            AjaxUtils.refreshFeedback(target);
        }
    }
}
