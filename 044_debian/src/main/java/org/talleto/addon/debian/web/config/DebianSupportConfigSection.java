/*
 * Shows the Debian settings of a repository configuration form and writes the user's choice back
 * into the repository descriptor through Ajax. Ticking the main checkbox switches the descriptor's
 * type between Debian and Generic straight away, before the form is saved. Local repositories also
 * get a Trivial Layout checkbox and a Recalculate Index link, both enabled only while Debian
 * support is on. The link compares the descriptor's current state with a snapshot taken in the
 * constructor and refuses to run while unsaved changes exist.
 */
package org.talleto.addon.debian.web.config;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.debian.DebianAddon;
import org.talleto.addon.common.gpg.GpgKeyStore;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebianSupportConfigSection extends WebMarkupContainer {

    private static final Logger log = LoggerFactory.getLogger(DebianSupportConfigSection.class);

    private StyledCheckbox enableDebianSupport;
    private ReindexLink reindexLink;
    private StyledCheckbox debianRepoTypeCheckbox;

    @SpringBean
    private transient AddonsManager addonsManager;
    @SpringBean
    private CentralConfigService centralConfigService;

    /**
     * Snapshot of the descriptor's trivial layout flag and Debian type at construction, set only
     * for local repositories; ReindexLink compares against them to detect edits not yet saved.
     */
    private boolean defaultAutomaticState;
    private boolean defaultEnable;
    @SpringBean
    private GpgKeyStore gpgKeyStore;

    /**
     * Constructor
     *
     * @param form         - The Form this section belongs to
     * @param descriptor   - The repository descriptor
     */
    public DebianSupportConfigSection(final Form form, final RepoDescriptor descriptor) {
        super("debianSupportSection");
        setOutputMarkupId(true);
        add(new TitledBorderBehavior("fieldset-border", "Debian"));

        enableDebianSupport = new StyledCheckbox("enableDebianSupport",
                Model.of(descriptor.getType().equals(RepoType.Debian)));
        enableDebianSupport.setTitle("Enable Debian Support");
        enableDebianSupport.setOutputMarkupId(true);
        add(enableDebianSupport);
        add(new SchemaHelpBubble("enableDebianSupport.help"));
        // Only local repositories get the layout checkbox and the reindex link; for other
        // descriptors these fields stay null and the simpler handler below is attached instead.
        if (descriptor instanceof LocalRepoDescriptor) {
            debianRepoTypeCheckbox = new StyledCheckbox("debianTrivialLayout");
            debianRepoTypeCheckbox.setRequired(false);
            debianRepoTypeCheckbox.setTitle("Trivial Layout");
            debianRepoTypeCheckbox.setOutputMarkupId(true);
            add(debianRepoTypeCheckbox);
            add(new SchemaHelpBubble("debianTrivialLayout.help", "debianTrivialLayout"));

            reindexLink = new ReindexLink(form, descriptor);
            defaultEnable = descriptor.getType().equals(RepoType.Debian);
            defaultAutomaticState = ((LocalRepoDescriptor) descriptor).isDebianTrivialLayout();
            // Both dependent controls start enabled only if the repository is already of Debian
            // type.
            debianRepoTypeCheckbox.setEnabled(defaultEnable);
            reindexLink.setEnabled(defaultEnable);
            add(reindexLink);

            // The handler writes the new type into the descriptor at once, so ReindexLink sees the
            // unsaved type change through defaultEnable.
            enableDebianSupport.add(new AjaxFormComponentUpdatingBehavior("onclick") {
                @Override
                protected void onUpdate(AjaxRequestTarget ajaxRequestTarget) {
                    boolean enabled = enableDebianSupport.isChecked();
                    ((RepoBaseDescriptor) descriptor).setType(enabled ? RepoType.Debian : RepoType.Generic);
                    debianRepoTypeCheckbox.setEnabled(enabled);
                    debianRepoTypeCheckbox.setEnabled(enabled);
                    reindexLink.setEnabled(enabled);
                    // Only these two components are re-rendered, not the whole section, which is
                    // why both set an output markup id.
                    ajaxRequestTarget.add(debianRepoTypeCheckbox, reindexLink);
                }
            });
        } else {
            // non-local repos can only enable and disable Debian support
            enableDebianSupport.add(new AjaxFormComponentUpdatingBehavior("onclick") {
                @Override
                protected void onUpdate(AjaxRequestTarget ajaxRequestTarget) {
                    boolean enabled = enableDebianSupport.isChecked();
                    ((RepoBaseDescriptor) descriptor).setType(enabled ? RepoType.Debian : RepoType.Generic);
                }
            });
        }
    }

    /**
     * A link that recalculates Debian repository index.
     */
    private class ReindexLink extends TitledAjaxSubmitLink {

        private final RepoDescriptor descriptor;

        /**
         * Create the recalculate index link
         *
         * @param form       Panel's form
         * @param descriptor Repo Descriptor
         */
        public ReindexLink(Form form, RepoDescriptor descriptor) {
            // Being a submit link, it submits the given form, so form components are processed
            // before onSubmit runs.
            super("recalculateIndex", "Recalculate Index", form);
            this.descriptor = descriptor;
            setOutputMarkupId(true);
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
            LocalRepoDescriptor localDescriptor = (LocalRepoDescriptor) descriptor;
            // Example: a repository opened as Debian gives defaultEnable true; if the user unticks
            // Debian support, the descriptor's type becomes Generic, so the type comparison
            // differs and the recalculation is refused with a warning.
            boolean change = defaultAutomaticState != localDescriptor.isDebianTrivialLayout() ||
                    defaultEnable != localDescriptor.getType().equals(RepoType.Debian);
            if (change) {
                warn("To recalculate the Debian metadata please save the changes and recalculate again.");
                log.debug("Skipping Debian recalculation task, User should save the changes before the recalculation");
                AjaxUtils.refreshFeedback(target);
                return;
            }
            String repoKey = descriptor.getKey();
            log.info("On demand Recalculating index for debian repository." + repoKey + " scheduled to run");
            info("Recalculating index for debian repository " + repoKey + " scheduled to run");
            // The cast holds because this link is only created for local repository descriptors.
            addonsManager.addonByType(DebianAddon.class).recalculateAll((LocalRepoDescriptor) descriptor, null, false);
            AjaxUtils.refreshFeedback(target);
        }
    }
}
