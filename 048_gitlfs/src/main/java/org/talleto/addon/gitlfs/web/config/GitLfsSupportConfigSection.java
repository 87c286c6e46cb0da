/*
 * Builds a titled Wicket section that switches a repository descriptor between the Git LFS and
 * Generic types and shows the Git LFS endpoint URL. The constructor seeds the checkbox from the
 * descriptor's current type and creates the URL label. Clicking the checkbox sends an Ajax update
 * that writes the new type into the descriptor and shows or hides the label. The URL is the
 * current request's servlet context URL followed by api/lfs/<key>.
 */
package org.talleto.addon.gitlfs.web.config;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.util.HttpUtils;

public class GitLfsSupportConfigSection extends WebMarkupContainer {

    @SpringBean
    private transient AddonsManager addonsManager;
    private final StyledCheckbox enableGitLfsSupport;
    private Label gitLfsUrlLabel;

    public GitLfsSupportConfigSection(final RepoDescriptor repo) {
        super("gitLfsSupportSection");
        setOutputMarkupId(true);
        add(new TitledBorderBehavior("fieldset-border", "Git LFS"));
        // The checkbox starts checked only when the descriptor's type is already GitLfs.
        enableGitLfsSupport = new StyledCheckbox("enableGitLfsSupport", Model.of(repo.getType().equals(RepoType.GitLfs)));
        add(enableGitLfsSupport.setTitle("Enable Git LFS Support").setOutputMarkupId(true));
        HelpBubble enableGitLfsHelp = new HelpBubble("enableGitLfsSupport.help", "enable gitlfs");
        add(enableGitLfsHelp);
        addUrlLabel(repo);
        // The label field is set by addUrlLabel in the constructor, so it exists before any click
        // reaches onUpdate.
        enableGitLfsSupport.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                boolean isChecked = enableGitLfsSupport.isChecked();
                ((RepoBaseDescriptor) repo).setType(isChecked ? RepoType.GitLfs : RepoType.Generic);
                gitLfsUrlLabel.setVisible(isChecked);
                // Only the label is re-rendered in the Ajax response, not the whole section.
                target.add(gitLfsUrlLabel);
            }
        });
    }

    private void addUrlLabel(RepoDescriptor descriptor) {
        // isEmpty covers both a null and an empty key, and either shows the hint text instead of a
        // URL.
        if (StringUtils.isEmpty(descriptor.getKey())) {
            gitLfsUrlLabel = new Label("gitLfsRepoUrlLabel", "Enter a valid repository key to see the Git LFS repo URL.");
        } else {
            gitLfsUrlLabel = new Label("gitLfsRepoUrlLabel", getGitLfsUrlLabel(descriptor.getKey()));
        }
        // Without a placeholder tag, a label first rendered hidden has no element in the page, and
        // the Ajax update could not show it later.
        gitLfsUrlLabel.setOutputMarkupPlaceholderTag(true);
        // Initial visibility comes from the type at construction time. After that only the Ajax
        // handler changes it.
        gitLfsUrlLabel.setVisible(RepoType.GitLfs.equals(descriptor.getType()));
        add(gitLfsUrlLabel);
    }

    private String getGitLfsUrlLabel(String repoKey) {
        return "To use this repository add url = \"" + buildGitLfsRepoUrl(repoKey) + "\" under the [lfs] section of" +
                " your git repo's .gitconfig file";
    }

    //        <artifactoryURL>/api/lfs/<repoKey>
    private String buildGitLfsRepoUrl(String repoKey) {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String servletContextUrl = HttpUtils.getServletContextUrl(request);
        if (!servletContextUrl.endsWith("/")) {
            servletContextUrl += "/";
        }
        return servletContextUrl + "api" + "/" + "lfs" + "/" + repoKey;
    }
}
