/*
 * Renders the RubyGems section of a repository configuration form: a titled border, a reindex
 * link, a label with the repository's gems API URL, and a checkbox that switches the repository
 * type between Gems and Generic. The checkbox's Ajax handler writes the new type straight into the
 * descriptor given to the constructor and shows or hides the URL label, so the descriptor and the
 * label are shared state captured by that handler. The reindex link submits the enclosing form and
 * asks the gems addon, found through the injected addons manager, to rebuild the repository index
 * in the background.
 */
package org.talleto.addon.gems.web.config;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.gems.GemsAddon;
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

public class GemsSupportConfigSection extends WebMarkupContainer {

    private static final Logger log = LoggerFactory.getLogger(GemsSupportConfigSection.class);

    /**
     * Injected by the Wicket Spring integration; it is transient so it is not written out when the
     * page is serialized.
     */
    @SpringBean
    @SuppressWarnings({"UnusedDeclaration"})
    private transient AddonsManager addonsManager;


    public GemsSupportConfigSection(String id, Form formComponent, final RepoDescriptor descriptor) {
        super(id);

        // An output markup id lets this container be addressed and refreshed by Ajax responses.
        this.setOutputMarkupId(true);

        //Titles
        add(new TitledBorderBehavior("fieldset-border", "RubyGems"));

        //Add the re-calculate link
        ReindexLink reindexLink = new ReindexLink(formComponent, descriptor);
        // The link shows only for local or virtual repositories, and is enabled only if the type
        // is already Gems when the section is built; ticking the checkbox later does not change
        // this enabled state.
        add(reindexLink.setVisible((descriptor instanceof LocalRepoDescriptor || descriptor instanceof VirtualRepoDescriptor)).setEnabled(descriptor.getType().equals(RepoType.Gems)));

        final Label gemsUrlLabel;
        // A repository that has no key yet gets a hint instead of a URL; the key is read once
        // here, so the label text does not follow later edits of the key field.
        if (StringUtils.isEmpty(descriptor.getKey())) {
            gemsUrlLabel = new Label("gemsRepoUrlLabel", "Enter a valid repository key to see the gems repository URL.");
        } else {
            gemsUrlLabel = new Label("gemsRepoUrlLabel", getGemsURLLabel(descriptor.getKey()));
        }
        // The placeholder tag keeps an element in the page while the label is hidden, so the
        // checkbox handler can make it visible again with target.add.
        gemsUrlLabel.setOutputMarkupPlaceholderTag(true);
        gemsUrlLabel.setVisible(descriptor.getType().equals(RepoType.Gems));
        add(gemsUrlLabel);

        //Add enable/disable gems support checkbox
        final StyledCheckbox enableCheckbox = new StyledCheckbox("enableGemsSupport", Model.of(descriptor.getType().equals(RepoType.Gems))).setTitle("Enable RubyGems Support");
        enableCheckbox.setOutputMarkupId(true);
        // Fires on each click of the checkbox, without waiting for the form to be submitted.
        enableCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                boolean enabled = enableCheckbox.isChecked();
                ((RepoBaseDescriptor) descriptor).setType(enabled ? RepoType.Gems : RepoType.Generic);
                gemsUrlLabel.setVisible(enabled);
                target.add(gemsUrlLabel);
            }
        });

        add(enableCheckbox);

        add(new HelpBubble("enableGemsSupport.help", "enable gems"));
    }

    private String getGemsURLLabel(String repoKey) {
        return new StringBuilder("Gems URL for this repository: ")
                .append(buildGemsURLPath(repoKey)).toString();
    }

    /**
     * Joins the servlet context URL with "api/gems/" and the key; for a context URL ending in
     * "/ctx" and key "libs" the result ends in "/ctx/api/gems/libs".
     */
    private String buildGemsURLPath(String repoKey) {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String servletContextUrl = HttpUtils.getServletContextUrl(request);
        // Adds the slash only when it is missing, so the joined path has exactly one separator at
        // this point.
        if (!servletContextUrl.endsWith("/")) {
            servletContextUrl += "/";
        }
        return servletContextUrl
                + "api" + "/"
                + "gems" + "/"
                + repoKey;
    }

    private class ReindexLink extends TitledAjaxSubmitLink {
        private final RepoDescriptor descriptor;

        public ReindexLink(final Form formComponent, final RepoDescriptor descriptor) {
            super("recalculateIndex", "Recalculate Index", formComponent);
            this.descriptor = descriptor;
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
            // The reindex is started asynchronously, so the messages below say it is scheduled
            // rather than done.
            GemsAddon gemsAddon = addonsManager.addonByType(GemsAddon.class);
            gemsAddon.reindexAsync(descriptor.getKey());

            log.info("Recalculating index for repository " + descriptor.getKey() + " scheduled to run");
            // Adds a feedback message to this link; refreshing the feedback through the Ajax
            // target makes it visible without a full page reload.
            info("Recalculating index for Gems repository " + descriptor.getKey() + " scheduled to run");
            AjaxUtils.refreshFeedback(target);
        }
    }
}
