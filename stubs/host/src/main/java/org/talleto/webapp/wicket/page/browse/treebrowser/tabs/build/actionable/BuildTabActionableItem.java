// Stand-in for the server core's web UI: a row of an artifact's "Builds" tab: a build run (and module) that produced it.
package org.talleto.webapp.wicket.page.browse.treebrowser.tabs.build.actionable;

import java.io.Serializable;

import org.talleto.build.BuildRun;
import org.talleto.common.wicket.component.modal.ModalHandler;

public class BuildTabActionableItem implements Serializable {

    private final ModalHandler textContentViewer;
    private final BuildRun buildRun;
    private final String moduleId;

    public BuildTabActionableItem(ModalHandler textContentViewer, BuildRun buildRun, String moduleId) {
        this.textContentViewer = textContentViewer;
        this.buildRun = buildRun;
        this.moduleId = moduleId;
    }

    /**
     * The window the run's build-info JSON is shown in.
     */
    public ModalHandler getTextContentViewer() {
        return textContentViewer;
    }

    public BuildRun getBuildRun() {
        return buildRun;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getDisplayName() {
        return buildRun.getName() + " #" + buildRun.getNumber();
    }
}
