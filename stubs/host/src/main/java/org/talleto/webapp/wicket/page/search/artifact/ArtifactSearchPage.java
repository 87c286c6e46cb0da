// Stand-in for the server core's web UI: the artifact search page (a link target; the stand-in shows no search form).
package org.talleto.webapp.wicket.page.search.artifact;

import org.talleto.webapp.wicket.page.base.AuthenticatedPage;

public class ArtifactSearchPage extends AuthenticatedPage {

    @Override
    public String getPageName() {
        return "Artifact Search";
    }
}
