/*
 * Modal form for creating a new property set or editing an existing one in the editable central
 * configuration descriptor. The constructor builds a name field, a properties list, and cancel and
 * submit links. In create mode the name gets validators; in update mode the name is read-only. On
 * create, submit checks the name again, adds the set to the descriptor, then saves and reloads. On
 * update, submit only saves and reloads the descriptor as it stands. Both paths post a success
 * message, refresh feedback and close the modal.
 */
package org.talleto.addon.properties.config.set;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.properties.config.property.PropertiesListPanel;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.CreateUpdatePanel;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.links.ModalCloseLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.page.config.SchemaHelpModel;
import org.talleto.webapp.wicket.util.validation.NameValidator;
import org.talleto.webapp.wicket.util.validation.UniqueXmlIdValidator;
import org.talleto.webapp.wicket.util.validation.XsdNCNameValidator;

public class PropertySetCreateUpdatePanel extends CreateUpdatePanel<PropertySet> {

    @SpringBean
    private CentralConfigService centralConfigService;

    public PropertySetCreateUpdatePanel(PropertySet propertySet,
            final MutableCentralConfigDescriptor mutableDescriptor, CreateUpdateAction action) {
        super(action, propertySet);
        add(form);
        setWidth(790);
        TitledBorder border = new TitledBorder("propertySetBorder");
        form.add(border);

        // Being required, an empty name fails validation before onSubmit is reached.
        FormComponent<String> nameTextField = new RequiredTextField("name");
        setDefaultFocusField(nameTextField);

        // Name, NCName and uniqueness checks run only on create, because only then can the name be
        // typed.
        if (isCreate()) {
            nameTextField.add(new NameValidator("Invalid Property Set Name '%s'"));
            nameTextField.add(new XsdNCNameValidator("Invalid Property Set Name '%s'"));
            nameTextField.add(new UniqueXmlIdValidator(mutableDescriptor));
        } else {
            // The name cannot change on update; the list panel deletes sets by their name.
            nameTextField.setEnabled(false);
        }
        border.add(nameTextField);
        border.add(new SchemaHelpBubble("name.help", new SchemaHelpModel(propertySet, "name")));

        // The anonymous subclass replaces the list's toolbar with schema help for the set's
        // "properties" field.
        PropertiesListPanel propertiesList = new PropertiesListPanel("propertiesListPanel", propertySet,
                mutableDescriptor) {
            @Override
            protected Component newToolbar(String id) {
                return new SchemaHelpBubble(id, new SchemaHelpModel(propertySet, "properties"));
            }
        };
        form.add(propertiesList);

        form.add(new ModalCloseLink("cancel"));
        TitledAjaxSubmitLink submit = createSubmitButton(mutableDescriptor);
        form.add(submit);
        form.add(new DefaultButtonBehavior(submit));
    }

    private TitledAjaxSubmitLink createSubmitButton(final MutableCentralConfigDescriptor mutableDescriptor) {
        // The same link serves both modes; only its caption differs.
        String submitCaption = isCreate() ? "Create" : "Save";
        return new TitledAjaxSubmitLink("submit", submitCaption, form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                // onSubmit runs after the form has validated and pushed field values into entity,
                // so the typed name is read here.
                String propertySetName = entity.getName();
                if (isCreate()) {
                    // On failure the errors are shown by the feedback refresh, and the modal stays
                    // open for correction.
                    if (!validatePropertySet(propertySetName, mutableDescriptor)) {
                        AjaxUtils.refreshFeedback(target);
                        return;
                    }

                    // The set is added before saving, so it is part of the saved descriptor.
                    mutableDescriptor.addPropertySet(entity);
                    centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
                    // The message goes to the page, not the panel, because the modal closes just
                    // after.
                    getPage().info("Successfully created property set '" + propertySetName + "'");
                } else {
                    centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
                    getPage().info("Successfully updated property set '" + propertySetName + "'");
                }
                AjaxUtils.refreshFeedback(target);
                ModalHandler.closeCurrent(target);
            }
        };
    }

    /**
     * Records an error and returns false for a null or empty name, or for a name the descriptor
     * already holds. For example, creating "tags" when "tags" exists gives "Property set tags
     * already exists."
     */
    private boolean validatePropertySet(String propertySetName,
            MutableCentralConfigDescriptor editingDescriptor) {
        if (StringUtils.isEmpty(propertySetName)) {
            error("Please define a name.");
            return false;
        }
        boolean setExists = editingDescriptor.isPropertySetExists(propertySetName);
        if (setExists) {
            error("Property set " + propertySetName + " already exists.");
            return false;
        }
        return true;
    }

}
