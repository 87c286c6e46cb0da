// Stand-in for the server core's web UI: shows a stored text file's content in the modal window.
package org.talleto.webapp.actionable.action;

import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.talleto.api.context.ContextHelper;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.talleto.webapp.actionable.event.ItemEvent;

public class ViewTextFileAction extends ItemAction {

    public static final String ACTION_NAME = "View";

    public ViewTextFileAction() {
        super(ACTION_NAME);
    }

    @Override
    public void onAction(ItemEvent e) {
        RepoAwareActionableItem source = (RepoAwareActionableItem) e.getSource();
        String content = ContextHelper.get().getRepositoryService().getStringContent(source.getRepoPath());
        ModalWindow modalWindow = e.getTargetComponents().getModalWindow();
        modalWindow.setContent(new MultiLineLabel(modalWindow.getContentId(), content));
        modalWindow.show(e.getTarget());
    }
}
