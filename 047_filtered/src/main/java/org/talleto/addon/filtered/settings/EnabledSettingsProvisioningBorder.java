/*
 * Deploys the settings text being edited into a chosen local repository and then marks the
 * deployed path as a filtered resource. The base border provides selectedRepo and deploymentPath
 * and calls the overrides here for the repository choices, the toolbar and the deploy link.
 * AddonsManager and RepositoryService are injected through Wicket's Spring bean support.
 * Submitting the link checks the input, deploys, turns on filtering, and then reports success or
 * failure in the feedback area and re-centers the current modal.
 */
package org.talleto.addon.filtered.settings;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.string.Strings;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.filteredresources.FilteredResourcesAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.panel.feedback.UnescapedFeedbackMessage;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.util.StringInputStream;
import org.talleto.webapp.wicket.page.home.settings.modal.editable.BaseSettingsProvisioningBorder;
import org.talleto.webapp.wicket.util.TreeUtils;

public class EnabledSettingsProvisioningBorder extends BaseSettingsProvisioningBorder {

    @SpringBean
    private AddonsManager addonsManager;

    @SpringBean
    private RepositoryService repositoryService;

    public EnabledSettingsProvisioningBorder(String id, Form form, TextArea<String> content, String saveToFileName) {
        super(id, form, content, saveToFileName);
    }

    @Override
    protected List<? extends LocalRepoDescriptor> getDeployableRepoDescriptors() {
        // Only repositories the service reports as deployable are offered as targets.
        return repositoryService.getDeployableRepoDescriptors();
    }

    @Override
    protected Component newToolbar(String id) {
        return new HelpBubble(id,
                "Share and provision the above settings as a filtered resource by deploying them to a local " +
                        "repository.");
    }

    @Override
    protected Component getDeploymentLink(String id, String title, final Form form,
            final TextArea<String> content) {
        return new TitledAjaxSubmitLink(id, title, form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                // The checks run in order and report one error per submit: a missing repository
                // comes first, then a blank path. Deployment happens only when both are present.
                if (!(selectedRepo != null)) {
                    form.error("Please select a target repository.");
                } else if (!(StringUtils.isNotBlank(deploymentPath))) {
                    form.error("Please select a target path.");
                } else {
                    InputStream is = null;
                    try {
                        is = new StringInputStream(content.getModelObject());
                        String targetRepoKey = selectedRepo.getKey();
                        RepoPath repoPath = InternalRepoPathFactory.create(targetRepoKey, deploymentPath);
                        repositoryService.deploy(repoPath, is);
                        FilteredResourcesAddon filteredResourcesAddon = addonsManager.addonByType(
                                FilteredResourcesAddon.class);
                        // Filtering is turned on only after deploy returns. If deploy throws, the
                        // path is not flagged. If this call throws, the file stays deployed and
                        // the error is reported.
                        filteredResourcesAddon.toggleResourceFilterState(repoPath, true);
                        StringBuilder successMessagesBuilder = new StringBuilder();
                        successMessagesBuilder.append("Successfully deployed ");
                        // try to create a url to the deployed file to have nice links in the success message
                        String deployedFileUrl = TreeUtils.getRepoPathUrl(selectedRepo, deploymentPath);
                        if (StringUtils.isNotBlank(deployedFileUrl)) {
                            // The path and repository key are markup-escaped because the whole
                            // message is later shown unescaped, so that the anchor tag renders as
                            // a link.
                            successMessagesBuilder.append("<a href=\"")
                                    .append(deployedFileUrl)
                                    .append("\">")
                                    .append(Strings.escapeMarkup(deploymentPath))
                                    .append(" into ")
                                    .append(Strings.escapeMarkup(targetRepoKey))
                                    .append("</a>.");
                        } else {
                            successMessagesBuilder.append(Strings.escapeMarkup(deploymentPath)).append(" into ")
                                    .append(Strings.escapeMarkup(targetRepoKey)).append(".");
                        }
                        // UnescapedFeedbackMessage is attached to this link component, so the
                        // anchor markup is shown as HTML.
                        info(new UnescapedFeedbackMessage(successMessagesBuilder.toString()));
                    } catch (Exception e) {
                        // Any exception from building the path, deploying or toggling becomes a
                        // form error that carries the exception's message.
                        form.error("Failed to provision settings: " + e.getMessage());
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                }
                // This runs on every path, validation errors included, so the new messages appear,
                // and the current modal is then resized and re-centered.
                AjaxUtils.refreshFeedback(target);
                ModalHandler.resizeAndCenterCurrent();
            }
        };
    }
}
