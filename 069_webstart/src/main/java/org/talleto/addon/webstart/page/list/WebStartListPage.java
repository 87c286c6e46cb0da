/*
 * Chooses the page body from the "repo" request parameter. If the parameter is empty, or its key
 * has no virtual repository descriptor, or that descriptor's key pair is blank, it posts a warning
 * and shows the repository chooser. Otherwise it shows the JNLP list for that repository. Every
 * branch builds its panel with the id "panel", so the page markup needs only one slot.
 */
package org.talleto.addon.webstart.page.list;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.webstart.page.list.panel.repolist.RepoListPanel;
import org.talleto.addon.webstart.page.list.panel.webstartlist.WebStartListPanel;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.webapp.wicket.page.base.AuthenticatedPage;

@SuppressWarnings({"serial"})
public class WebStartListPage extends AuthenticatedPage {

    @SpringBean
    private RepositoryService repositoryService;

    public WebStartListPage() {
        add(newListPanel());
    }

    private Panel newListPanel() {
        String repo = WicketUtils.getParameter("repo");

        // isEmpty, not isBlank, so a whitespace-only key still goes to the lookup below and fails
        // there as an invalid repository.
        if (StringUtils.isEmpty(repo)) {
            warn("No virtual repository selected");
            return new RepoListPanel("panel");
        } else {
            VirtualRepoDescriptor descriptor = repositoryService.virtualRepoDescriptorByKey(repo);
            // The null test must come first, or getKeyPair would be called on a missing
            // descriptor.
            if (descriptor == null || StringUtils.isBlank(descriptor.getKeyPair())) {
                warn(String.format("Invalid Repository '%s'", repo));
                return new RepoListPanel("panel");
            } else {
                return new WebStartListPanel("panel", descriptor);
            }
        }
    }

    @Override
    public String getPageName() {
        return "Web Start List";
    }

}
