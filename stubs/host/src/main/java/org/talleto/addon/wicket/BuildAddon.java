// Stand-in for the server core: the build web add-on as the build panels call it (a build's stored files, its
// modules' rows with their stored files); WicketBuildAddonDefault answers without a licence.
package org.talleto.addon.wicket;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Dependency;
import org.talleto.addon.Addon;
import org.talleto.build.ArtifactoryBuildArtifact;
import org.talleto.fs.FileInfo;
import org.talleto.webapp.wicket.page.build.actionable.ModuleArtifactActionableItem;
import org.talleto.webapp.wicket.page.build.actionable.ModuleDependencyActionableItem;

public interface BuildAddon extends Addon {

    /**
     * The stored file of each artifact of the build (its own run's file, else none).
     */
    Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(Build build);

    /**
     * As getBuildArtifactsFileInfos, taking any stored file of the artifact's checksum where the run has none.
     */
    Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfosWithFallback(Build build);

    Map<Dependency, FileInfo> getBuildDependenciesFileInfos(Build build);

    /**
     * The stored files of the build's dependencies of those scopes (null: of every scope).
     */
    Collection<FileInfo> getBuildDependencyFileInfos(Build build, Set<String> scopes);

    List<ModuleArtifactActionableItem> getModuleArtifactActionableItems(Build build, List<Artifact> artifacts);

    /**
     * Sets the stored file of each row.
     */
    List<ModuleDependencyActionableItem> populateModuleDependencyActionableItem(Build build,
            List<ModuleDependencyActionableItem> dependencies);
}
