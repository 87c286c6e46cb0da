/*
 * Builds the Vagrant part of a local repository's settings form as a titled fieldset. A checkbox,
 * seeded from whether the descriptor's type is Vagrant, writes the type back on each Ajax click
 * and shows or hides a label. That label carries the repository's Vagrant API URL, derived once at
 * construction from the current servlet request's context URL and the repository key.
 */
package org.talleto.addon.vagrant.web.config;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.util.HttpUtils;

public class VagrantSupportConfigSection extends WebMarkupContainer {

    public VagrantSupportConfigSection(final LocalRepoDescriptor descriptor) {
        super("vagrantSupportSection");
        setOutputMarkupId(true);
        add(new TitledBorderBehavior("fieldset-border", "Vagrant"));
        final Label vagrantUrlLabel;
        // Without a key no URL can be built, so the label shows a prompt; its text is fixed here
        // and is not refreshed if the key changes later.
        if (StringUtils.isEmpty(descriptor.getKey())) {
            vagrantUrlLabel = new Label("vagrantRepoUrlLabel", "Enter a valid repository key to see the vagrant api URL.");
        } else {
            vagrantUrlLabel = new Label("vagrantRepoUrlLabel", getVagrantURLLabel(descriptor.getKey()));
        }
        // Keeps a placeholder in the markup while hidden, so the Ajax update can later replace it
        // and make the label appear.
        vagrantUrlLabel.setOutputMarkupPlaceholderTag(true);
        vagrantUrlLabel.setVisible(descriptor.getType().equals(RepoType.Vagrant));
        add(vagrantUrlLabel);
        final StyledCheckbox enableCheckbox = new StyledCheckbox(
                "enableVagrantSupport", Model.of(descriptor.getType().equals(RepoType.Vagrant))).setTitle("Enable Vagrant Support");
        enableCheckbox.setOutputMarkupId(true);
        enableCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(final AjaxRequestTarget target) {
                boolean enabled = enableCheckbox.isChecked();
                // Unchecking always sets the type to Generic, whatever type the descriptor had
                // before.
                descriptor.setType(enabled ? RepoType.Vagrant : RepoType.Generic);
                vagrantUrlLabel.setVisible(enabled);
                target.add(vagrantUrlLabel);
            }
        });
        add(enableCheckbox);
        add(new HelpBubble("enableVagrantSupport.help", "enable vagrant"));
    }

    private String getVagrantURLLabel(String repoKey) {
        return new StringBuilder("Vagrant URL for this repository: ").append(buildVagrantURLPath(repoKey)).toString();
    }


    private String buildVagrantURLPath(String repoKey) {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String servletContextUrl = HttpUtils.getServletContextUrl(request);
        if (!servletContextUrl.endsWith("/")) {
            servletContextUrl += "/";
        }
        return servletContextUrl + "api" + "/" + "vagrant" + "/" + repoKey;
    }
}
