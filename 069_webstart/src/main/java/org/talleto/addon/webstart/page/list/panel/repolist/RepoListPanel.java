/*
 * Lists virtual repositories as links back to WebStartListPage. Each link carries the repository
 * key as the "repo" query parameter, which that page reads to pick its panel. The repositories
 * come from repositoryService and are narrowed by JnlpUtils.filterNonWebstartRepos before being
 * listed.
 */
package org.talleto.addon.webstart.page.list.panel.repolist;

import java.util.List;

import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.webstart.page.list.WebStartListPage;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.webapp.wicket.util.JnlpUtils;

@SuppressWarnings({"serial"})
public class RepoListPanel extends TitledPanel {

    @SpringBean
    private RepositoryService repositoryService;

    public RepoListPanel(String id) {
        super(id);
        add(new CssClass("repo-list"));
        // The full virtual repository list is read once, when the panel is built, so repositories
        // added later appear only on a new page instance.
        List<VirtualRepoDescriptor> virtualRepos = repositoryService.getVirtualRepoDescriptors();
        List<VirtualRepoDescriptor> repos = JnlpUtils.filterNonWebstartRepos(virtualRepos);
        add(new MyListView("repoItem", repos));
        // An empty filtered list hides the whole titled panel, so only the page's own warning
        // stays visible.
        setVisible(!repos.isEmpty());
    }

    // Static nested, so the list view keeps no reference to the enclosing panel and needs nothing
    // from it.
    private static class MyListView extends ListView<VirtualRepoDescriptor> {

        private MyListView(String id, List<VirtualRepoDescriptor> repos) {
            super(id, repos);
        }

        @Override
        protected void populateItem(ListItem<VirtualRepoDescriptor> item) {
            // Cast to RepoDescriptor because only getKey is needed here. The link text is the bare
            // repository key.
            RepoDescriptor virtualRepoDescriptor = (RepoDescriptor) item.getDefaultModelObject();
            String url = getRepoUrl(virtualRepoDescriptor);
            item.add(new ExternalLink("link", url, virtualRepoDescriptor.getKey()));
        }

        private String getRepoUrl(RepoDescriptor virtualRepoDescriptor) {
            String pageUrl = WicketUtils.absoluteMountPathForPage(WebStartListPage.class);
            // For a key "apps", this gives the page's absolute mount path followed by
            // "?repo=apps". The key is appended exactly as stored.
            return pageUrl + "?repo=" + virtualRepoDescriptor.getKey();
        }
    }
}
