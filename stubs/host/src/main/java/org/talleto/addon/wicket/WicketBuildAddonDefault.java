// Stand-in for the server core: its default build web add-on: a build's stored files from the core's build service.
package org.talleto.addon.wicket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Dependency;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.build.ArtifactoryBuildArtifact;
import org.talleto.build.BuildServiceUtils;
import org.talleto.build.InternalBuildService;
import org.talleto.fs.FileInfo;
import org.talleto.webapp.wicket.page.build.actionable.ModuleArtifactActionableItem;
import org.talleto.webapp.wicket.page.build.actionable.ModuleDependencyActionableItem;

@Component
public class WicketBuildAddonDefault implements BuildAddon {

    @Autowired
    private InternalBuildService buildService;

    @Override
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(Build build) {
        return buildService.getBuildArtifactsFileInfos(build, false, null, null);
    }

    @Override
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfosWithFallback(Build build) {
        return buildService.getBuildArtifactsFileInfos(build, true, null, null);
    }

    @Override
    public Map<Dependency, FileInfo> getBuildDependenciesFileInfos(Build build) {
        return buildService.getBuildDependenciesFileInfos(build);
    }

    @Override
    public Collection<FileInfo> getBuildDependencyFileInfos(Build build, Set<String> scopes) {
        List<FileInfo> infos = new ArrayList<>();
        for (Map.Entry<Dependency, FileInfo> entry : buildService.getBuildDependenciesFileInfos(build).entrySet()) {
            Set<String> dependencyScopes = entry.getKey().getScopes();
            if (scopes == null || (dependencyScopes != null && dependencyScopes.stream().anyMatch(scopes::contains))) {
                infos.add(entry.getValue());
            }
        }
        return infos;
    }

    @Override
    public List<ModuleArtifactActionableItem> getModuleArtifactActionableItems(Build build, List<Artifact> artifacts) {
        Set<ArtifactoryBuildArtifact> infos = getBuildArtifactsFileInfosWithFallback(build);
        List<ModuleArtifactActionableItem> items = new ArrayList<>();
        for (Artifact artifact : artifacts) {
            FileInfo info = BuildServiceUtils.findArtifactFileInfoInSet(infos, artifact, false);
            items.add(new ModuleArtifactActionableItem(info == null ? null : info.getRepoPath(), artifact, null));
        }
        return items;
    }

    @Override
    public List<ModuleDependencyActionableItem> populateModuleDependencyActionableItem(Build build,
            List<ModuleDependencyActionableItem> dependencies) {
        Map<Dependency, FileInfo> infos = buildService.getBuildDependenciesFileInfos(build);
        for (ModuleDependencyActionableItem item : dependencies) {
            for (Map.Entry<Dependency, FileInfo> entry : infos.entrySet()) {
                if (entry.getKey().getId().equals(item.getDependency().getId())) {
                    item.setRepoPath(entry.getValue().getRepoPath());
                }
            }
        }
        return dependencies;
    }
}
