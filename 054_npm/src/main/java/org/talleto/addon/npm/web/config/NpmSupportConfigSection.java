/*
 * Adds the "Npm" section of a repository configuration form. It contains a checkbox that switches
 * the edited descriptor's type between Npm and Generic, a label giving the npm registry URL for
 * the repository key, a help bubble, and a link that schedules an asynchronous index
 * recalculation. The checkbox's Ajax handler changes the descriptor directly and re-renders only
 * the URL label. The reindex link is shown only for local and virtual repositories and is enabled
 * only for an existing repository that is already of type Npm.
 */
package org.talleto.addon.npm.web.config;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.repo.RepoPathFactory;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.npm.NpmAddon;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmSupportConfigSection extends WebMarkupContainer {
    private final static Logger log = LoggerFactory.getLogger(NpmSupportConfigSection.class);

    /**
     * The injected proxy is serializable, so the service itself stays out of the serialized page state.
     */
    @SpringBean
    private AddonsManager addonsManager;

    public NpmSupportConfigSection(Form form, final RepoDescriptor descriptor, boolean isCreate) {
        super("npmSupportSection");
        setOutputMarkupId(true);

        //Title
        add(new TitledBorderBehavior("fieldset-border", "Npm"));

        //Recalculate Index
        add(new ReindexLink(form, descriptor).setVisible(
                descriptor instanceof LocalRepoDescriptor || descriptor instanceof VirtualRepoDescriptor).setEnabled(
                //Only possible to reindex existing repository with Npm enabled:
                descriptor.getType().equals(RepoType.Npm) && !isCreate));

        //Url Link
        final Label npmUrlLabel;
        // The URL is computed once, at construction, from the key known at that moment; an empty
        // key gets a hint message instead.
        if (StringUtils.isEmpty(descriptor.getKey())) {
            npmUrlLabel = new Label("npmRepoUrlLabel", "Enter a valid repository key to see the npm registry URL.");
        } else {
            npmUrlLabel = new Label("npmRepoUrlLabel", getNpmURLLabel(descriptor.getKey()));
        }

        // A placeholder tag is needed so the label, if it starts hidden, can still be made visible
        // by a later Ajax update from the checkbox.
        npmUrlLabel.setOutputMarkupPlaceholderTag(true);
        npmUrlLabel.setVisible(descriptor.getType().equals(RepoType.Npm));
        add(npmUrlLabel);

        //Enable Npm Checkbox
        final StyledCheckbox enableCheckbox = new StyledCheckbox("enableNpmSupport",
                Model.of(descriptor.getType().equals(RepoType.Npm))).setTitle("Enable Npm Support");
        enableCheckbox.setOutputMarkupId(true);
        enableCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            protected void onUpdate(AjaxRequestTarget target) {
                boolean enabled = enableCheckbox.isChecked();
                ((RepoBaseDescriptor) descriptor).setType(enabled ? RepoType.Npm : RepoType.Generic);
                npmUrlLabel.setVisible(enabled);
                target.add(npmUrlLabel);
            }
        });
        add(enableCheckbox);

        //Help Bubble
        HelpBubble helpBubble = new HelpBubble("enableNpmSupport.help", "enable npm");
        add(helpBubble);
    }

    private String getNpmURLLabel(String repoKey) {
        return "Npm registry URL for this repository: " + buildNpmURLPath(repoKey);
    }

    /**
     * Joins the servlet context URL, a single slash, "api/npm/" and the key; for example a context
     * URL ending in "/app" with key "npm-local" gives ".../app/api/npm/npm-local".
     */
    private String buildNpmURLPath(String repoKey) {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String url = HttpUtils.getServletContextUrl(request);
        if (!url.endsWith("/")) {
            url += "/";
        }
        url += "api" + "/" + "npm" + "/";
        url += repoKey;
        return url;
    }

    /**
     * Inner class so that the submit handler can reach the injected addonsManager of the enclosing
     * section.
     */
    private class ReindexLink extends TitledAjaxSubmitLink {

        final private RepoDescriptor descriptor;

        public ReindexLink(Form form, RepoDescriptor descriptor) {
            super("recalculateIndex", "Recalculate Index", form);
            this.descriptor = descriptor;
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
            // Only schedules the reindex of the repository root and returns at once; the message
            // is both logged and added as page feedback, and refreshing the feedback makes it
            // visible in the Ajax response.
            addonsManager.addonByType(NpmAddon.class).reindexAsync(RepoPathFactory.repoRootPath(descriptor.getKey()));
            log.info("Recalculating index for npm repository " + descriptor.getKey() + " scheduled to run");
            info("Recalculating index for npm repository " + descriptor.getKey() + " scheduled to run");
            AjaxUtils.refreshFeedback(target);
        }
    }
}
