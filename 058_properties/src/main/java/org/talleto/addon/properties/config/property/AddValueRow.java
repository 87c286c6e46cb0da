/*
 * Renders a table toolbar row with a text field and an Add link for appending a new predefined
 * value to a property's list. On submit, the typed text must be non-empty and not already in the
 * list, and any failure is reported as a feedback error. On success, a new PredefinedValue is
 * appended to the list, the field's backing value is cleared, and the new value is handed to the
 * subclass through onValueAdded. The list passed in is changed in place, so the caller sees the
 * addition directly.
 */
package org.talleto.addon.properties.config.property;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.table.toolbar.BaseRowToolbar;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.webapp.wicket.util.validation.NameValidator;

public abstract class AddValueRow extends BaseRowToolbar {

    @SpringBean
    private CentralConfigService centralConfigService;

    @WicketProperty
    private String value;

    /**
     * This list is shared with the caller, and AddLink adds to it directly.
     */
    private List<PredefinedValue> predefinedValues;

    public AddValueRow(List<PredefinedValue> predefinedValues, DataTable table) {
        super(table);

        this.predefinedValues = predefinedValues;

        setOutputMarkupId(true);
        WebMarkupContainer cellItem = getCellItem();
        cellItem.add(new CssClass("first-cell last-cell add-value-row"));

        // A PropertyModel binds this field to the value field, so the typed text is written into
        // value before onSubmit runs.
        TextField<String> valueNameField = new TextField<String>("value", new PropertyModel<String>(this, "value"));
        valueNameField.setOutputMarkupId(true);
        valueNameField.add(new NameValidator("Invalid value '%s'"));
        cellItem.add(valueNameField);

        cellItem.add(new HelpBubble("value.help", new ResourceModel("value.help")));

        cellItem.add(new AddLink("add"));
    }

    /**
     * Called after the new value has been appended to the list and the input field has been
     * cleared.
     */
    protected abstract void onValueAdded(AjaxRequestTarget target, PredefinedValue newValue);

    /**
     * Empty or null input is rejected first. Then an exact, case-sensitive match against the
     * existing values rejects duplicates: "abc" passes when only "ABC" exists.
     */
    private boolean validatePredefinedValue() {
        if (StringUtils.isEmpty(value)) {
            error("Predefined value is required.");
            return false;
        }

        if (getPredefinedValue(value) != null) {
            error("Predefined value '" + value + "' already exists.");
            return false;
        }

        return true;
    }

    /**
     * Scans the list in order and returns the first entry whose value equals the name, or null if
     * none does.
     */
    private PredefinedValue getPredefinedValue(String valueName) {
        for (PredefinedValue predefinedValue : predefinedValues) {
            if (predefinedValue.getValue().equals(valueName)) {
                return predefinedValue;
            }
        }
        return null;
    }

    private class AddLink extends TitledAjaxSubmitLink {
        private AddLink(String id) {
            super(id, "Add");
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form form) {
            // On failure, the feedback is refreshed and the modal is resized and recentered to fit
            // the error message, and nothing is added.
            if (!validatePredefinedValue()) {
                AjaxUtils.refreshFeedback(target);
                ModalHandler.resizeAndCenterCurrent();
                return;
            }
            PredefinedValue value = new PredefinedValue();
            value.setValue(AddValueRow.this.value);
            // The backing field is cleared before the value is stored, so the text input starts
            // empty for the next entry. The new PredefinedValue keeps its own copy of the string.
            AddValueRow.this.value = null;
            predefinedValues.add(value);
            onValueAdded(target, value);
            ModalHandler.resizeAndCenterCurrent();
        }
    }
}
