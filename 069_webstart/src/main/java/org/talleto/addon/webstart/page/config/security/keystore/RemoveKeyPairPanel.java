/*
 * Lets an admin pick a stored key pair by name and delete it through ajax without leaving the
 * page. The drop-down's choices come from a read-only model that asks keyStoreService for the
 * names each time it is read, so the re-rendered form lists only the remaining pairs after a
 * removal. Removal asks for browser confirmation first and reports success or failure as feedback
 * messages.
 */
package org.talleto.addon.webstart.page.config.security.keystore;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.webstart.keystore.KeyStoreService;
import org.talleto.common.wicket.ajax.ConfirmationAjaxCallDecorator;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.util.AjaxUtils;

public class RemoveKeyPairPanel extends TitledPanel {

    @SpringBean
    private KeyStoreService keyStoreService;

    public RemoveKeyPairPanel(String wicketId) {
        super(wicketId);
        addRemoveForm();
    }

    @Override
    public String getTitle() {
        return "Remove Key-Pair";
    }

    private void addRemoveForm() {
        Form form = new SecureForm("removeKeyPairForm");
        form.setOutputMarkupId(true);
        add(form);

        // The choices model is evaluated again at render, which is why repainting the form in
        // onSubmit is enough to drop the removed name.
        final DropDownChoice keyPairsDropDown = new DropDownChoice<String>("keyPairs", new Model(),
                new AbstractReadOnlyModel<List<String>>() {
                    @Override
                    public List<String> getObject() {
                        return keyStoreService.getKeyPairNames();
                    }
                }) {
            @Override
            protected CharSequence getDefaultChoice(String selectedValue) {
                // Renders no placeholder option ahead of the key pair names.
                return "";
            }
        };
        // Required so that submitting with no selection fails validation and onSubmit is not
        // reached; with an empty list there is nothing to pick.
        keyPairsDropDown.setRequired(true);
        form.add(keyPairsDropDown);

        TitledAjaxSubmitLink removeButton = new TitledAjaxSubmitLink("removeButton", "Remove", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                final String keyPairName = keyPairsDropDown.getDefaultModelObjectAsString();
                // The service reports failure through its return value instead of throwing; both
                // outcomes are shown as messages attached to this link.
                boolean result = keyStoreService.removeKeyPair(keyPairName);
                if (result) {
                    this.info("Successfully removed keypair '" + keyPairName + "'");
                } else {
                    this.error("Failed to remove keypair '" + keyPairName + "'");
                }

                // Feedback and the form are repainted so the message appears and the list is read
                // again from the service.
                AjaxUtils.refreshFeedback(target);
                target.add(form);
            }

            @Override
            protected IAjaxCallDecorator getAjaxCallDecorator() {
                return new ConfirmationAjaxCallDecorator(super.getAjaxCallDecorator(),
                        "Are you sure you want to delete the key pair?");
            }
        };
        form.add(removeButton);
        form.add(new DefaultButtonBehavior(removeButton));
    }
}
