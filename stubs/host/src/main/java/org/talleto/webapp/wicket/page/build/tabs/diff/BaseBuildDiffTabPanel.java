// Stand-in for the server core's web UI: a build's "Diff" tab: a choice of the build's earlier runs to compare with,
// and the tables of the artifacts, dependencies and properties that differ (which the subclass makes).
package org.talleto.webapp.wicket.page.build.tabs.diff;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.panel.EmptyPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.jalrenor.build.api.Build;
import org.talleto.api.build.BuildService;
import org.talleto.build.BuildRun;

public class BaseBuildDiffTabPanel extends Panel {

    @SpringBean
    protected BuildService buildService;

    protected Build build;
    protected Panel artifactsDiffListPanel;
    protected Panel dependenciesDiffListPanel;
    protected Panel envDiffListPanel;

    public BaseBuildDiffTabPanel(String panelId, Build build) {
        super(panelId);
        this.build = build;
        List<BuildRun> previous = buildService.getAllPreviousBuilds(build.getName(), build.getNumber(),
                build.getStarted());
        final DropDownChoice<BuildRun> compareWith = new DropDownChoice<>("compareWith", new Model<BuildRun>(),
                previous, new ChoiceRenderer<BuildRun>() {
                    @Override
                    public Object getDisplayValue(BuildRun run) {
                        return run.getNumber() + " (" + run.getStarted() + ")";
                    }
                });
        compareWith.add(new AjaxFormComponentUpdatingBehavior("onchange") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                compare(compareWith.getModelObject());
                target.add(artifactsDiffListPanel, dependenciesDiffListPanel, envDiffListPanel);
            }
        });
        add(compareWith);
        add(getArtifactsDiffListPanel("artifactsDiff"));
        add(getDependenciesDiffListPanel("dependenciesDiff"));
        add(getEnvDiffListPanel("envDiff"));
    }

    /**
     * Compares the build with that run (null: with none).
     */
    public void compare(BuildRun run) {
        Build selected = run == null ? null : buildService.getBuild(run);
        for (Panel panel : new Panel[]{artifactsDiffListPanel, dependenciesDiffListPanel, envDiffListPanel}) {
            if (panel instanceof BaseBuildDiffListPanel) {
                ((BaseBuildDiffListPanel) panel).setSelectedBuild(selected);
            }
        }
    }

    protected Panel getArtifactsDiffListPanel(String id) {
        artifactsDiffListPanel = new EmptyPanel(id);
        return artifactsDiffListPanel;
    }

    protected Panel getDependenciesDiffListPanel(String id) {
        dependenciesDiffListPanel = new EmptyPanel(id);
        return dependenciesDiffListPanel;
    }

    protected Panel getEnvDiffListPanel(String id) {
        envDiffListPanel = new EmptyPanel(id);
        return envDiffListPanel;
    }
}
