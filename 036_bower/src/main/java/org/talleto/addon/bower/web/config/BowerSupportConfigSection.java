/*
 * Builds the "Bower" section of a repository configuration form. A checkbox switches the
 * descriptor's type between Bower and Generic. That choice controls whether the registry URL label
 * is shown and whether the reindex link is enabled. For remote repositories it also controls
 * whether the registry URL field is enabled and required. The checkbox's Ajax handler changes the
 * descriptor directly and re-renders only the components it touched. That is why those components
 * output markup ids, and why the label, which may start hidden, outputs a placeholder tag.
 */
package org.talleto.addon.bower.web.config;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.bower.BowerAddon;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.repo.BowerConfiguration;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.spring.InternalContextHelper;
import org.talleto.util.HttpUtils;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.page.config.SchemaHelpModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enable Bower Support panel - XHTML fragment with checkbox and AjaxUpdater implementation.
 */
public class BowerSupportConfigSection extends WebMarkupContainer {
    private static final Logger log = LoggerFactory.getLogger(BowerSupportConfigSection.class);

    @SpringBean
    private transient AddonsManager addonsManager;

    public BowerSupportConfigSection(final Form form, final RepoDescriptor descriptor, final boolean isCreate) {
        super("bowerSupportSection");
        setOutputMarkupId(true);
        add(new TitledBorderBehavior("fieldset-border", "Bower"));

        final Label bowerUrlLabel;
        // The label text is computed once from the key at construction. The Ajax handlers change
        // only its visibility, never its text.
        if (StringUtils.isEmpty(descriptor.getKey())) {
            bowerUrlLabel = new Label("bowerRepoUrlLabel",
                    "Enter a valid repository key to see the bower registry URL.");
        } else {
            bowerUrlLabel = new Label("bowerRepoUrlLabel", getBowerURLLabel(descriptor.getKey()));
        }
        // A placeholder tag lets a label that starts hidden be shown later by an Ajax update.
        bowerUrlLabel.setOutputMarkupPlaceholderTag(true);
        bowerUrlLabel.setVisible(descriptor.getType().equals(RepoType.Bower));
        add(bowerUrlLabel);

        // The initial checkbox state mirrors whether the descriptor is already of type Bower.
        final StyledCheckbox enableCheckbox = new StyledCheckbox("enableBowerSupport",
                Model.of(descriptor.getType().equals(RepoType.Bower))).setTitle("Enable Bower Support");
        enableCheckbox.setOutputMarkupId(true);

        final TitledAjaxSubmitLink reindexButton = new TitledAjaxSubmitLink("reindexPackages", "ReIndex Packages", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                // On submit, it fetches the addon from the application context and queues an
                // asynchronous reindex for this repository key. Feedback is refreshed so the info
                // message appears without a full page reload.
                AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
                BowerAddon bowerAddon = addonsManager.addonByType(BowerAddon.class);

                bowerAddon.requestAsyncReindexBowerPackages(descriptor.getKey());
                log.info("Reindex Bower packages for repository '{}' scheduled to run.", descriptor.getKey());
                info("Reindex Bower packages for repository " + descriptor.getKey() + " scheduled to run.");

                AjaxUtils.refreshFeedback(target);
            }
        };
        reindexButton.setOutputMarkupId(true);
        // Reindexing is offered only for an existing Bower repository, never while the repository
        // is being created.
        reindexButton.setEnabled(descriptor.getType().equals(RepoType.Bower) && !isCreate);
        add(reindexButton);

        // Only remote repositories carry a BowerConfiguration with a registry URL to edit.
        if (descriptor instanceof RemoteRepoDescriptor) {
            RemoteRepoDescriptor remoteDescriptor = (RemoteRepoDescriptor) descriptor;
            BowerConfiguration bower = remoteDescriptor.getBower();

            //Avoid NPE when creating/cloning a repo.
            if (bower == null) {
                // The new configuration is attached to the descriptor, so values typed into the
                // bound field are stored on it.
                bower = new BowerConfiguration();
                remoteDescriptor.setBower(bower);
            }

            final TextField<String> bowerRegistryUrl =
                    new TextField<>("bowerRegistryUrl", new PropertyModel<String>(bower, "bowerRegistryUrl"));

            boolean bowerEnabled = descriptor.getType().equals(RepoType.Bower);
            // The field is required only when Bower is enabled, so a Generic repository passes
            // form validation without a registry URL.
            bowerRegistryUrl.setRequired(bowerEnabled).setEnabled(bowerEnabled).setOutputMarkupId(true);
            add(bowerRegistryUrl);
            //Dynamic schema URL is used in order to bring the help hint for bowerRegistryUrl
            add(new SchemaHelpBubble("bowerRegistryUrl.help", new SchemaHelpModel(bower, "bowerRegistryUrl")));

            enableCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
                @Override
                protected void onUpdate(AjaxRequestTarget ajaxRequestTarget) {
                    // Changes the descriptor's type at once, which requires the descriptor to be a
                    // RepoBaseDescriptor, then applies the same enable rules used at construction.
                    boolean enabled = enableCheckbox.isChecked();
                    ((RepoBaseDescriptor) descriptor).setType(enabled ? RepoType.Bower : RepoType.Generic);
                    bowerRegistryUrl.setRequired(enabled);
                    bowerRegistryUrl.setEnabled(enabled);
                    bowerUrlLabel.setVisible(enabled);
                    reindexButton.setEnabled(enabled && !isCreate);

                    // Re-renders the three changed components in the Ajax response; their output
                    // markup ids make this possible.
                    ajaxRequestTarget.add(bowerRegistryUrl, bowerUrlLabel, reindexButton);
                }
            });
        } else {
            //Same update if not remote repo
            enableCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
                @Override
                protected void onUpdate(AjaxRequestTarget ajaxRequestTarget) {
                    // Non-remote repositories have no registry URL field, so only the label and
                    // the reindex link follow the checkbox.
                    boolean enabled = enableCheckbox.isChecked();
                    ((RepoBaseDescriptor) descriptor).setType(enabled ? RepoType.Bower : RepoType.Generic);
                    bowerUrlLabel.setVisible(enabled);
                    reindexButton.setEnabled(enabled && !isCreate);

                    ajaxRequestTarget.add(bowerUrlLabel, reindexButton);
                }
            });
        }
        add(enableCheckbox);

        add(new HelpBubble("enableBowerSupport.help", "enable bower"));
    }

    private String getBowerURLLabel(String repoKey) {
        return "Bower registry URL for this repository: " + buildBowerURLPath(repoKey);
    }

    private String buildBowerURLPath(String repoKey) {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String servletContextUrl = HttpUtils.getServletContextUrl(request);
        // Adding a trailing slash when needed prevents "appapi" being glued together when the
        // context URL lacks one.
        if (!servletContextUrl.endsWith("/")) {
            servletContextUrl += "/";
        }
        return servletContextUrl + "api" + "/" + "bower" + "/" + repoKey;
    }
}
