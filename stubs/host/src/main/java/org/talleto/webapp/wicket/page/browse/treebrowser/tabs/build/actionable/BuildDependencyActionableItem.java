// Stand-in for the server core's web UI: a row of an artifact's "Builds" tab: a build run (module, scope) that used it.
package org.talleto.webapp.wicket.page.browse.treebrowser.tabs.build.actionable;

import org.talleto.build.BuildRun;
import org.talleto.common.wicket.component.modal.ModalHandler;

public class BuildDependencyActionableItem extends BuildTabActionableItem {

    private final String scope;

    public BuildDependencyActionableItem(ModalHandler textContentViewer, BuildRun buildRun, String moduleId,
            String scope) {
        super(textContentViewer, buildRun, moduleId);
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }
}
