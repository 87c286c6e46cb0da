package org.talleto.addon.properties.treebrowser.edit;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.links.ModalCloseLink;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.repo.RepoPath;

/**
 * Provides basic designed for properties panels rendered into the browsed artifact's properties panel in the browser
 * tree
 */
public abstract class EditPropertyValueBasePanel extends BaseModalPanel {

    /**
     * Injected through Wicket's Spring integration, so callers never pass the service in.
     */
    @SpringBean
    private PropertiesService propsService;

    private EditValueButtonRefreshBehavior refreshBehavior;
    private PropertyItem propertyItem;

    /**
     * Created in this constructor. Subclasses add their components to it after calling super, so
     * it is set by then.
     */
    protected Form form;

    /**
     * Main constructor
     *
     * @param refreshBehavior Behavior used to "report" the avaluated values once the user is done
     * @param propertyItem    Item which contains the property and values to be displayed in this edit panel
     */
    public EditPropertyValueBasePanel(EditValueButtonRefreshBehavior refreshBehavior, PropertyItem propertyItem) {
        this.refreshBehavior = refreshBehavior;
        this.propertyItem = propertyItem;

        // Must be assigned before getEditButton(), which hands the form to the submit link.
        form = new SecureForm("form");
        form.add(new ModalCloseLink("cancel"));

        TitledAjaxSubmitLink editButton = getEditButton();
        form.add(editButton);
        // Makes Save, not Cancel, the button the form submits by default.
        form.add(new DefaultButtonBehavior(editButton));

        add(form);
    }

    /**
     * Returns the common edit button
     *
     * @return Edit button
     */
    private TitledAjaxSubmitLink getEditButton() {
        return new TitledAjaxSubmitLink("edit", "Save", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                String[] valueStrings = getSelectedValues();

                // An empty array keeps the modal open and shows the error through the feedback
                // refresh; nothing is saved.
                if (valueStrings.length == 0) {
                    error("Please choose a value.");
                    AjaxUtils.refreshFeedback(target);
                    return;
                }

                // Save first, then report the same values to the caller's refresh behavior and
                // close, so the display shows what was stored.
                saveProperties(getRepoPath(), valueStrings);
                refreshBehavior.refresh(valueStrings, target);
                ModalHandler.closeCurrent(target);
            }
        };
    }

    /**
     * Returns the evaluated values to be saved as storable property values
     *
     * @return Selected values
     */
    protected abstract String[] getSelectedValues();

    @Override
    public String getTitle() {
        // An explicitly set title wins; otherwise it is built from the property item, as in "Edit
        // 'x' Property".
        return title != null ? title : "Edit '" + propertyItem.toString() + "' Property";
    }

    public RepoPath getRepoPath() {
        return propertyItem.getRepoPath();
    }

    private void saveProperties(RepoPath repoPath, String... valueStrings) {
        propsService.editProperty(repoPath, propertyItem.getParentSet(), propertyItem.getProperty(), valueStrings);
    }
}
