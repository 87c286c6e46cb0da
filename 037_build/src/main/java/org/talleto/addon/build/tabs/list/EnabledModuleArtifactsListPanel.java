/*
 * Lists the artifacts of a build module in a table. The constructor stores the build and artifact
 * list and then calls the inherited addTable. getArtifacts turns the stored artifacts into row
 * items by handing them, together with the build, to the BuildAddon found through AddonsManager.
 */
package org.talleto.addon.build.tabs.list;

import com.google.common.collect.Lists;

import java.util.List;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.wicket.BuildAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.sapi.common.RepositoryRuntimeException;
import org.talleto.webapp.wicket.page.build.actionable.ModuleArtifactActionableItem;
import org.talleto.webapp.wicket.page.build.tabs.list.BaseModuleArtifactsListPanel;
import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.Build;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnabledModuleArtifactsListPanel extends BaseModuleArtifactsListPanel {
    private static final Logger log = LoggerFactory.getLogger(EnabledModuleArtifactsListPanel.class);

    private final Build build;
    private final List<Artifact> artifacts;

    public EnabledModuleArtifactsListPanel(String id, Build build,
            List<Artifact> artifacts) {
        super(id);
        this.build = build;
        this.artifacts = artifacts;
        // The fields are set before this call so getArtifacts sees them if the table requests its
        // rows here. A RepositoryRuntimeException is logged with its stack trace and shown as a
        // Wicket feedback error, and the constructor still completes.
        try {
            addTable();
        } catch (RepositoryRuntimeException rre) {
            String errorMessage = "An error occurred while loading the produced artifact list";
            log.error(errorMessage, rre);
            error(errorMessage);
        }
    }

    @Override
    public List<ModuleArtifactActionableItem> getArtifacts() {
        // A null artifact list gives an empty list and skips the addon lookup entirely.
        return artifacts != null ? getModuleArtifactActionableItems(artifacts) : Lists.newArrayList();
    }

    private List<ModuleArtifactActionableItem> getModuleArtifactActionableItems(List<Artifact> artifacts) {
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);
        return buildAddon.getModuleArtifactActionableItems(build, artifacts);
    }
}
