/*
 * Shows the search results held in the web session as a browsable tree, or, when the session has
 * none, a titled box with a link to the artifact search page. The optional resultToSelect request
 * parameter is passed to the tree so that it can open on that result. Both the
 * "browseResultsPanel" and "noResults" ids are always added, with the unused one hidden, because
 * Wicket needs a component for each id in the markup.
 */
package org.talleto.addon.search.browse;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;
import org.talleto.webapp.wicket.page.base.AuthenticatedPage;
import org.talleto.webapp.wicket.page.browse.home.RememberPageBehavior;
import org.talleto.webapp.wicket.page.search.artifact.ArtifactSearchPage;

public class BrowseResultsPage extends AuthenticatedPage {

    /**
     * Default constructor for Wicket.
     */
    public BrowseResultsPage() {
        add(new RememberPageBehavior());

        // This may be null or blank, in which case DefaultResultTreeSelection leaves the selection
        // on the parent node.
        String resultToSelect = WicketUtils.getParameter("resultToSelect");

        initResultsPage(resultToSelect);
    }

    private void initResultsPage(String resultToSelect) {
        if (ArtifactoryWebSession.get().hasResults()) {
            add(new BrowseResultsPanel("browseResultsPanel",
                    new DefaultResultTreeSelection(resultToSelect)));

            add(new WebMarkupContainer("noResults").setVisible(false));
        } else {
            // A plain hidden container takes the panel's place, so that the id is still bound.
            add(new WebMarkupContainer("browseResultsPanel").setVisible(false));

            TitledBorder noSearchResults = new TitledBorder("noResults");
            noSearchResults.add(new BookmarkablePageLink("searchLink",
                    ArtifactSearchPage.class));

            add(noSearchResults);
        }
    }

    @Override
    public String getPageName() {
        return "Search Results";
    }
}
