/*
 * Shows one build module's artifacts and dependencies in two list panels, plus a checkbox that,
 * when ticked, labels each row with its change status against the preceding build. The constructor
 * stores the build and module, adds both tables and then the checkbox. The list-panel overrides
 * keep references to the panels they create, and the checkbox's AJAX handler later uses those
 * references to replace each table's data and re-render both panels. Unticking the box, or having
 * no earlier build, puts the panels' own item lists back into their data providers.
 */
package org.talleto.addon.build.tabs;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.build.diff.BuildsComparator;
import org.talleto.addon.build.tabs.list.EnabledModuleArtifactsListPanel;
import org.talleto.addon.build.tabs.list.EnabledModuleDependenciesListPanel;
import org.talleto.api.build.BuildService;
import org.talleto.api.build.diff.BuildsDiffBaseFileModel;
import org.talleto.build.BuildRun;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.webapp.wicket.page.build.actionable.ModuleArtifactActionableItem;
import org.talleto.webapp.wicket.page.build.actionable.ModuleDependencyActionableItem;
import org.talleto.webapp.wicket.page.build.tabs.BaseModuleInfoTabPanel;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Module;

public class EnabledModuleInfoTabPanel extends BaseModuleInfoTabPanel {
    /**
     * Used only by the checkbox handler, to find earlier runs of this build and load the chosen
     * one.
     */
    @SpringBean
    private BuildService buildService;
    private Build build;
    private Module module;

    public EnabledModuleInfoTabPanel(String id, final Build build, final Module module) {
        // build and module are set before the table calls; the list-panel overrides below read
        // both fields, so they must be in place before any list panel is created.
        super(id);
        this.build = build;
        this.module = module;

        //show artifacts table
        addArtifactsTable();

        //show dependencies table
        addDependenciesTable();

        addBuildToCompareComboBox();

    }

    private void addBuildToCompareComboBox() {
        // The checkbox has a plain Model with no initial value; its state is read through
        // isChecked on each click.
        final StyledCheckbox compareDiffWithPrevBuild = new StyledCheckbox("compareDiffWithPrevBuild", new Model());
        compareDiffWithPrevBuild.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                if (compareDiffWithPrevBuild.isChecked()) {
                    setDataProviderWithDiff();
                } else {
                    setDataProviderWithoutDiff();
                }
                // Both panels are re-rendered on every click, whichever branch ran.
                target.add(moduleArtifactsListPanel, moduleDependenciesListPanel);
            }

            private void setDataProviderWithDiff() {
                List<BuildRun> allPreviousBuilds = buildService.getAllPreviousBuilds(build.getName(),
                        build.getNumber(), build.getStarted());
                // A null or empty history, as for the first run of a build name, falls back to the
                // plain lists, so ticking the box then shows no statuses.
                if (allPreviousBuilds == null || allPreviousBuilds.isEmpty()) {
                    setDataProviderWithoutDiff();
                    return;
                }
                // Only this one build is compared, not the whole history.
                BuildRun selectedBuildRun = allPreviousBuilds.get(0);//the previous build
                Build selectedBuild = buildService.getBuild(selectedBuildRun);
                setModuleArtifactsProviderWithDiff(selectedBuild);
                setModuleDependenciesProviderWithDiff(selectedBuild);
            }

            private void setModuleArtifactsProviderWithDiff(Build selectedBuild) {
                List<BuildsDiffBaseFileModel> buildsDiffModels = new BuildsComparator()
                        .compareArtifacts(build, selectedBuild);
                List<ModuleArtifactActionableItem> artifacts = moduleArtifactsListPanel.getArtifacts();
                for (ModuleArtifactActionableItem artifact : artifacts) {
                    for (BuildsDiffBaseFileModel buildsDiffModel : buildsDiffModels) {
                        // Rows are paired with diff entries by display name. If several entries
                        // share a name, the last one's status wins, and a row with no entry keeps
                        // its current status.
                        if (StringUtils.equals(artifact.getDisplayName(), buildsDiffModel.getName())) {
                            artifact.setStatus(buildsDiffModel.getStatus());
                        }
                    }
                }
                // The same item objects, now carrying statuses, are handed back to the data
                // provider.
                moduleArtifactsListPanel.getTableDataProvider().setArtifactsList(artifacts);
            }

            private void setModuleDependenciesProviderWithDiff(Build selectedBuild) {
                List<BuildsDiffBaseFileModel> buildsDiffModels = new BuildsComparator()
                        .compareDependencies(build, selectedBuild);
                List<ModuleDependencyActionableItem> dependencies = moduleDependenciesListPanel.getDependencies();
                for (ModuleDependencyActionableItem dependency : dependencies) {
                    for (BuildsDiffBaseFileModel buildsDiffModel : buildsDiffModels) {
                        // Same name-based pairing as for artifacts; the dependency items are then
                        // handed to setData.
                        if (StringUtils.equals(dependency.getDisplayName(), buildsDiffModel.getName())) {
                            dependency.setStatus(buildsDiffModel.getStatus());
                        }
                    }
                }
                moduleDependenciesListPanel.getTableDataProvider().setData(dependencies);
            }

            private void setDataProviderWithoutDiff() {
                // Hands the panels' own artifact and dependency lists back to the data providers
                // without running a comparison.
                moduleArtifactsListPanel.getTableDataProvider().setArtifactsList(
                        moduleArtifactsListPanel.getArtifacts());
                moduleDependenciesListPanel.getTableDataProvider().setData(moduleDependenciesListPanel.getDependencies());
            }
        });
        add(compareDiffWithPrevBuild);
        add(new HelpBubble("compareDiffWithPrevBuild.help", getString("compareDiffWithPrevBuild.help")));
    }

    @Override
    protected Panel getModuleArtifactsListPanel(String id) {
        // The new panel is kept in the inherited field so the checkbox handler can reach its data
        // provider later.
        moduleArtifactsListPanel = new EnabledModuleArtifactsListPanel(id, build, module.getArtifacts());
        return moduleArtifactsListPanel;
    }

    @Override
    protected Panel getModuleDependenciesListPanel(String id) {
        // Stored the same way as the artifacts panel, for the dependency side of the diff.
        moduleDependenciesListPanel = new EnabledModuleDependenciesListPanel(id, build, module.getDependencies());
        return moduleDependenciesListPanel;
    }


}
