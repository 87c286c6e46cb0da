/*
 * Copies every path of one named search result into a local repository that the user picks from a
 * list supplied by the caller. The overridden MoveAndCopyBasePanel hooks supply the target list,
 * the copy call, the operation type and the step after completion. After a copy without error, the
 * result is removed from the session and the page class is requested again, so the list is rebuilt
 * without it.
 */
package org.talleto.addon.search.browse.action;

import java.util.List;
import java.util.Set;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;
import org.talleto.webapp.wicket.page.browse.treebrowser.action.MoveAndCopyBasePanel;

public class CopyResultsPanel extends MoveAndCopyBasePanel {

    @SpringBean
    private RepositoryService repoService;

    private String resultName;

    private List<LocalRepoDescriptor> deployableLocalRepoKeys;

    public CopyResultsPanel(String id,String resultName,
            List<LocalRepoDescriptor> deployableLocalRepoKeys) {
        super(id);

        this.resultName = resultName;
        this.deployableLocalRepoKeys = deployableLocalRepoKeys;

        // This runs only after both fields are assigned, so the overridden getter already returns
        // the caller's list while init runs.
        init();
    }

    /**
     * Target repos are the ones passed in by the caller.
     */
    protected List<LocalRepoDescriptor> getDeployableLocalRepoDescriptors() {
        return deployableLocalRepoKeys;
    }

    @Override
    protected MoveMultiStatusHolder executeDryRun() {
        // A dry run uses the same copy call as the real operation, with dryRun true and failFast
        // false.
        return moveOrCopy(true, false);
    }

    protected MoveMultiStatusHolder moveOrCopy(boolean dryRun, boolean failFast) {
        // The paths are collected again on each call for the stored result name. They are sent
        // with an empty properties object from InfoFactoryHolder and the key of the chosen target
        // repository.
        Set<RepoPath> pathsToCopy = getResultPaths(resultName);
        return repoService.copy(pathsToCopy, getTargetRepoPath().getRepoKey(),
                InfoFactoryHolder.get().createProperties(), dryRun, failFast);
    }

    @Override
    protected void refreshPage(AjaxRequestTarget target, boolean isError) {
        // On error the result stays in the session and no new page is set, so the user can still
        // see it.
        if (!isError) {
            //Remove the results from the session
            ArtifactoryWebSession.get().removeResult(resultName);
            //Reload the current page
            setResponsePage(getPage().getClass());
        }
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.COPY_RESULTS_OPERATION;
    }
}
