// Stand-in for the server core's web UI: the text of a stored POM.
package org.talleto.webapp.wicket.page.browse.treebrowser.tabs.maven;

import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.api.context.ContextHelper;
import org.talleto.webapp.actionable.RepoAwareActionableItem;

public class PomViewTabPanel extends Panel {

    public PomViewTabPanel(String id, RepoAwareActionableItem repoItem) {
        super(id);
        add(new MultiLineLabel("content",
                ContextHelper.get().getRepositoryService().getStringContent(repoItem.getRepoPath())));
    }
}
