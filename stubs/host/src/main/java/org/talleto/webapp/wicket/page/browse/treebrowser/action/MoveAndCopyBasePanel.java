// Stand-in for the server core's web UI: the dialog that moves or copies items to a chosen local repository (with a
// dry run), showing the outcome as feedback.
package org.talleto.webapp.wicket.page.browse.treebrowser.action;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.search.SavedSearchResults;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;

public abstract class MoveAndCopyBasePanel extends Panel {

    public enum OperationType {
        MOVE_OPERATION("Move"), COPY_OPERATION("Copy"), MOVE_RESULTS_OPERATION("Move"),
        COPY_RESULTS_OPERATION("Copy");

        private final String operationName;

        OperationType(String operationName) {
            this.operationName = operationName;
        }

        public String getOperationName() {
            return operationName;
        }
    }

    private LocalRepoDescriptor targetRepo;

    protected MoveAndCopyBasePanel(String id) {
        super(id);
    }

    /**
     * Builds the form: the target repository, the dry run and the move/copy links.
     */
    protected void init() {
        Form<Void> form = new Form<>("form");
        add(form);
        List<LocalRepoDescriptor> targets = getDeployableLocalRepoDescriptors();
        if (!targets.isEmpty()) {
            targetRepo = targets.get(0);
        }
        form.add(new DropDownChoice<>("targetRepos", new PropertyModel<LocalRepoDescriptor>(this, "targetRepo"),
                targets, new ChoiceRenderer<LocalRepoDescriptor>("key", "key")));
        form.add(new TitledAjaxSubmitLink("dryRunLink", "Dry Run", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                MoveMultiStatusHolder status = executeDryRun();
                if (status.isError()) {
                    error(status.getStatusMsg());
                } else {
                    info("Dry run completed successfully with no errors.");
                }
                AjaxUtils.refreshFeedback(target);
            }
        });
        form.add(new TitledAjaxSubmitLink("actionLink", getOperationType().getOperationName(), form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                MoveMultiStatusHolder status = moveOrCopy(false, false);
                if (status.isError()) {
                    getSession().error(status.getStatusMsg());
                } else {
                    getSession().info(getOperationType().getOperationName() + " to '" + targetRepo.getKey()
                            + "' completed successfully.");
                }
                AjaxUtils.refreshFeedback(target);
                refreshPage(target, status.isError());
            }
        });
    }

    protected abstract List<LocalRepoDescriptor> getDeployableLocalRepoDescriptors();

    protected abstract MoveMultiStatusHolder executeDryRun();

    protected abstract MoveMultiStatusHolder moveOrCopy(boolean dryRun, boolean failFast);

    protected abstract void refreshPage(AjaxRequestTarget target, boolean isError);

    protected abstract OperationType getOperationType();

    /**
     * The root of the chosen target repository.
     */
    protected RepoPath getTargetRepoPath() {
        return RepoPathFactory.create(targetRepo.getKey(), "");
    }

    /**
     * The paths of the files of the web session's saved search results of the name.
     */
    protected Set<RepoPath> getResultPaths(String resultName) {
        Set<RepoPath> paths = new LinkedHashSet<>();
        SavedSearchResults results = ArtifactoryWebSession.get().getResults(resultName);
        if (results != null) {
            for (FileInfo fileInfo : results.getResults()) {
                paths.add(fileInfo.getRepoPath());
            }
        }
        return paths;
    }
}
