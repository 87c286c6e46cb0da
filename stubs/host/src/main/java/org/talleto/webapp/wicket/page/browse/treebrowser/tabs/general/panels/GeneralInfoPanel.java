// Stand-in for the server core's web UI: the general information of a stored item (name, repository, path, size).
package org.talleto.webapp.wicket.page.browse.treebrowser.tabs.general.panels;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItem;

public class GeneralInfoPanel extends Panel {

    public GeneralInfoPanel(String id) {
        super(id);
    }

    public GeneralInfoPanel init(RepoAwareActionableItem repoItem) {
        RepoPath repoPath = repoItem.getRepoPath();
        ItemInfo itemInfo = repoItem.getItemInfo();
        add(new Label("name", repoPath.getName()));
        add(new Label("repoKey", repoPath.getRepoKey()));
        add(new Label("path", repoPath.getPath()));
        add(new Label("size", itemInfo instanceof FileInfo ? String.valueOf(((FileInfo) itemInfo).getSize()) : "")
                .setVisible(itemInfo instanceof FileInfo));
        return this;
    }
}
