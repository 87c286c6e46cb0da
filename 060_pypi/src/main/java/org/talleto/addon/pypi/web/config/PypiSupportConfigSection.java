/*
 * Adds a "PyPI" fieldset to a repository configuration form. It holds a checkbox for PyPI support,
 * a label with the pip registry URL and, for local repositories, a "Recalculate Index" link. The
 * checkbox starts checked when the descriptor's type is Pypi. An Ajax onclick handler writes the
 * checkbox state back to the descriptor as type Pypi or Generic, shows or hides the URL label and,
 * for local repositories, enables or disables the link. Submitting the link asks PypiAddon to
 * reindex the local repository. The URL is built from the current request's servlet context URL
 * and the repository key.
 */
package org.talleto.addon.pypi.web.config;

import com.google.common.base.Joiner;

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
import org.talleto.addon.AddonsManager;
import org.talleto.addon.pypi.PypiAddon;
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
import org.talleto.util.HttpUtils;

/**
 * PyPI registry support config panel
 */
public class PypiSupportConfigSection extends WebMarkupContainer {

    private final StyledCheckbox enablePypiSupport;
    @SpringBean
    private transient AddonsManager addonsManager;
    private Label pypiUrlLabel;
    private ReindexLink reindexLink;

    public PypiSupportConfigSection(final Form form, final RepoDescriptor repo, boolean isCreate) {
        super("pypiSupportSection");
        setOutputMarkupId(true);
        add(new TitledBorderBehavior("fieldset-border", "PyPI"));
        // The checkbox's model is a copy of the type test made at construction. Later clicks
        // change the descriptor's type, not this initial value.
        enablePypiSupport = new StyledCheckbox("enablePypiSupport", Model.of(repo.getType().equals(RepoType.Pypi)));
        add(enablePypiSupport.setTitle("Enable PyPI Support").setOutputMarkupId(true));
        add(new HelpBubble("enablePypiSupport.help", "enable pypi"));
        addUrlLabel(repo);
        //If we are editing a local repo show the rebuild index button
        if (repo instanceof LocalRepoDescriptor) {
            addReindexButton(form, repo);
        } else {
            // Non-local repositories get no reindex link, so their handler only changes the type
            // and the label.
            enablePypiSupport.add(
                    new AjaxFormComponentUpdatingBehavior("onclick") {
                        @Override
                        protected void onUpdate(AjaxRequestTarget target) {
                            // Unchecking always sets Generic, whatever the type was before. The
                            // cast requires the descriptor to be a RepoBaseDescriptor.
                            boolean showUrlLabel = enablePypiSupport.isChecked();
                            ((RepoBaseDescriptor) repo).setType(showUrlLabel ? RepoType.Pypi : RepoType.Generic);
                            pypiUrlLabel.setVisible(showUrlLabel);
                            // Repainting works even when the label is hidden, because addUrlLabel
                            // gave it a placeholder tag.
                            target.add(pypiUrlLabel);
                        }
                    }
            );
        }
    }

    private void addUrlLabel(RepoDescriptor descriptor) {
        // A new repository with no key yet gets hint text instead of a URL. This section never
        // rebuilds the label when the key is typed later.
        if (StringUtils.isEmpty(descriptor.getKey())) {
            pypiUrlLabel = new Label("pypiRepoUrlLabel", "Enter a valid repository key to see the pypi registry URL.");
        } else {
            pypiUrlLabel = new Label("pypiRepoUrlLabel", getPypiUrlLabel(descriptor.getKey()));
        }
        // A placeholder tag keeps a hidden label in the page, so an Ajax update can show it later.
        pypiUrlLabel.setOutputMarkupPlaceholderTag(true);
        pypiUrlLabel.setVisible(descriptor.getType().equals(RepoType.Pypi));
        add(pypiUrlLabel);
    }

    private String getPypiUrlLabel(String repoKey) {
        return new StringBuilder("To use this repository point 'pip' to: ").append(buildPypiRepoUrl(repoKey)).toString();
    }

    /**
     * Adds a slash only when the context URL lacks one, so the result is
     * "<ctx>/api/pypi/<repoKey>/simple".
     */
    private String buildPypiRepoUrl(String repoKey) {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String servletContextUrl = HttpUtils.getServletContextUrl(request);
        if (!servletContextUrl.endsWith("/")) {
            servletContextUrl += "/";
        }
        return servletContextUrl + Joiner.on('/').join("api", "pypi", repoKey, "simple");
    }

    private void addReindexButton(final Form form, final RepoDescriptor repo) {
        reindexLink = new ReindexLink(form, repo);
        // The link is always added but is enabled only for Pypi-type repositories. It is disabled
        // rather than hidden.
        boolean showReindexLink = repo.getType().equals(RepoType.Pypi);
        reindexLink.setEnabled(showReindexLink);
        add(reindexLink);
        enablePypiSupport.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                boolean showUrlLabel = enablePypiSupport.isChecked();
                ((RepoBaseDescriptor) repo).setType(showUrlLabel ? RepoType.Pypi : RepoType.Generic);
                reindexLink.setEnabled(showUrlLabel);
                pypiUrlLabel.setVisible(showUrlLabel);
                // Both components are repainted together so the link's enabled state and the
                // label's visibility stay in step with the checkbox.
                target.add(reindexLink, pypiUrlLabel);
            }
        });

    }

    private class ReindexLink extends TitledAjaxSubmitLink {

        private final RepoDescriptor descriptor;

        public ReindexLink(Form form, RepoDescriptor descriptor) {
            super("recalculateIndex", "Recalculate Index", form);
            this.descriptor = descriptor;
            setOutputMarkupId(true);
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
            String repoKey = descriptor.getKey();
            info("Recalculating index for PyPI repository " + repoKey + " scheduled to run");
            PypiAddon pypiAddon = addonsManager.addonByType(PypiAddon.class);
            pypiAddon.reindex((LocalRepoDescriptor) descriptor, true);
            AjaxUtils.refreshFeedback(target);
        }
    }

}
