/*
 * A shared base for modal dialogs that add values to a property of a repository item. The
 * constructor creates the form, a Cancel link that closes the modal, and an Add submit link that
 * is made the form's default button. Subclasses must add the form to the panel, fill it with their
 * inputs and implement getSelectedValues. On submit, the chosen strings go to the tab panel's
 * saveProperty together with the item's parent set and property. The tree display is then
 * refreshed and the modal closed.
 */
package org.talleto.addon.properties.treebrowser.add;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.properties.treebrowser.PropertiesTabPanel;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.links.ModalCloseLink;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;

public abstract class AddValueBasePanel extends BaseModalPanel {

    @SpringBean
    private PropertiesService propsService;

    /**
     * Protected so that subclasses can add their inputs to it; it is not added to the panel here.
     */
    protected Form form;

    private ActionableItemsTree tree;
    private final PropertiesTabPanel propertiesTabPanel;
    private PropertyItem propertyItem;

    public AddValueBasePanel(ActionableItemsTree tree, PropertiesTabPanel propertiesTabPanel, PropertyItem propertyItem) {
        this.tree = tree;
        this.propertiesTabPanel = propertiesTabPanel;
        this.propertyItem = propertyItem;

        //Main form
        form = new SecureForm("form");
        //Cancel button
        add(new ModalCloseLink("cancel"));
        //Add property button
        TitledAjaxSubmitLink addButton = createAddButton();
        // The Add link sits on the panel rather than in the form, but it submits the form it was
        // given. DefaultButtonBehavior makes pressing Enter in the form trigger it.
        add(addButton);
        form.add(new DefaultButtonBehavior(addButton));
    }

    private TitledAjaxSubmitLink createAddButton() {
        return new TitledAjaxSubmitLink("add", "Add", form) {

            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                String[] valueStrings = getSelectedValues();
                // An empty array means nothing was chosen, so an error is shown and the dialog
                // stays open without saving. Of the subclasses shown, only the multi-select panel
                // can return an empty array.
                if (valueStrings.length == 0) {
                    error("Please choose a value.");
                    AjaxUtils.refreshFeedback(target);
                    return;
                }

                //Perform the add
                saveProperties(valueStrings);
                //Refresh the tree
                target.add(tree.refreshDisplayPanel());
                //Close dialog
                ModalHandler.closeCurrent(target);
            }
        };
    }

    public String getTitle() {
        return "Add New '" + propertyItem.toString() + "' Property";
    }

    public RepoPath getRepoPath() {
        return propertyItem.getRepoPath();
    }

    private void saveProperties(String... values) {
        // Persistence goes through the tab panel rather than the injected service, with the values
        // passed on as one varargs array.
        propertiesTabPanel.saveProperty(propertyItem.getParentSet(), propertyItem.getProperty(), values);
    }

    protected abstract String[] getSelectedValues();
}
