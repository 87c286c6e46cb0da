/*
 * Moves every path of one named search result into a local repository that the user picks from a
 * list supplied by the caller. The overridden MoveAndCopyBasePanel hooks supply the target list,
 * the move call, the operation type and the step after completion. After a move without error, the
 * result is removed from the session and the page class is requested again, so the list no longer
 * shows it.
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

public class MoveResultsPanel extends MoveAndCopyBasePanel {

    @SpringBean
    private RepositoryService repoService;

    private String resultName;

    private List<LocalRepoDescriptor> deployableLocalRepoKeys;

    public MoveResultsPanel(String id,
            String resultName, List<LocalRepoDescriptor> deployableLocalRepoKeys) {
        super(id);

        this.resultName = resultName;
        this.deployableLocalRepoKeys = deployableLocalRepoKeys;

        // This is called once both fields are set, so getDeployableLocalRepoDescriptors returns
        // the caller's list while init runs.
        init();
    }

    /**
     * Target repos are the list passed by the caller.
     */
    protected List<LocalRepoDescriptor> getDeployableLocalRepoDescriptors() {
        return deployableLocalRepoKeys;
    }

    @Override
    protected MoveMultiStatusHolder executeDryRun() {
        // A dry run uses the same move call as the real operation, with dryRun true and failFast
        // false.
        return moveOrCopy(true, false);
    }

    protected MoveMultiStatusHolder moveOrCopy(boolean dryRun, boolean failFast) {
        // The paths are looked up again by result name on each call. They are sent to
        // repoService.move with the chosen target repository key and a new properties object.
        Set<RepoPath> pathsToMove = getResultPaths(resultName);
        return repoService.move(pathsToMove, getTargetRepoPath().getRepoKey(),
                InfoFactoryHolder.get().createProperties(), dryRun, failFast);
    }

    @Override
    protected void refreshPage(AjaxRequestTarget target, boolean isError) {
        // On error nothing is removed and the page stays as it is.
        if (!isError) {
            //Remove the results from the session
            ArtifactoryWebSession.get().removeResult(resultName);
            //Reload the current page
            setResponsePage(getPage().getClass());
        }
    }

    @Override
    protected OperationType getOperationType() {
        return OperationType.MOVE_RESULTS_OPERATION;
    }
}
