/*
 * Lists, for the stored item being browsed, the builds that published it and the builds that used
 * it as a dependency, matched by the sha1 and md5 checksums held by the base panel.
 * getArtifactBuilds and getDependencyBuilds find candidate build runs by checksum. For each run
 * the base panel asks for tab items, which this class produces by loading the full build, walking
 * its modules and confirming each checksum match against the build's resolved file infos. A module
 * yields at most one artifact item, and dependency items come only from its first
 * checksum-matching dependency, one per scope.
 */
package org.talleto.addon.build.tabs;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.wicket.BuildAddon;
import org.talleto.build.ArtifactoryBuildArtifact;
import org.talleto.build.BuildRun;
import org.talleto.build.BuildServiceUtils;
import org.talleto.fs.FileInfo;
import org.talleto.util.CollectionUtils;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.build.BaseBuildsTabPanel;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.build.actionable.BuildDependencyActionableItem;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.build.actionable.BuildTabActionableItem;
import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.Module;

public class EnabledBuildsTabPanel  extends BaseBuildsTabPanel {

    public EnabledBuildsTabPanel(String id, RepoAwareActionableItem item) {
        super(id, item);
    }

    /**
     * List of build runs that should be searched to get the build artifacts actionable item
     */
    @Override
    protected List<BuildRun> getArtifactBuilds() {
        // Copies the search service's result into a new mutable list; the dependency variant below
        // does the same.
        return Lists.newArrayList(searchService.findBuildsByArtifactChecksum(sha1, md5));
    }

    /**
     * List of build runs that should be searched to get the build dependency actionable item
     */
    @Override
    protected List<BuildRun> getDependencyBuilds() {
        return Lists.newArrayList(searchService.findBuildsByDependencyChecksum(sha1, md5));
    }

    @Override
    protected List<BuildTabActionableItem> getArtifactActionableItems(BuildRun run) {
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);

        List<BuildTabActionableItem> actionableItems = Lists.newArrayList();
        // The full build is loaded once per run, and its artifact file infos are fetched once up
        // front and reused for every artifact check.
        Build build = buildService.getBuild(run);
        //optimize calling get to avoid duplicate DB calls
        Set<ArtifactoryBuildArtifact> buildFileArtifactsInfo = buildAddon.getBuildArtifactsFileInfos(build);
        List<Module> modules = build.getModules();
        // A build without modules, or a module without artifacts, simply adds no items.
        if (modules != null) {
            for (Module module : modules) {
                String moduleId = module.getId();
                List<Artifact> artifacts = module.getArtifacts();
                if (artifacts != null) {
                    for (Artifact artifact : artifacts) {
                        // An item is added only when the build info checksum matches and the
                        // artifact also resolves to stored file info. Only the first such artifact
                        // of each module adds an item.
                        if (artifactMatches(artifact)) {
                            // double check the match with the artifact sha1
                            if (BuildServiceUtils.findArtifactFileInfoInSet(buildFileArtifactsInfo, artifact, false) != null) {
                                BuildTabActionableItem buildTabActionableItem = new BuildTabActionableItem(textContentViewer, run, moduleId);
                                actionableItems.add(buildTabActionableItem);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return actionableItems;
    }

    private boolean artifactMatches(Artifact artifact) {
        String artifactSha1 = artifact.getSha1();
        String artifactMd5 = artifact.getMd5();
        // Either checksum suffices, and the blank checks keep an entry that lacks a checksum from
        // matching. For example, sha1 null with md5 equal to the item's md5 matches, while a blank
        // sha1 with a differing md5 does not.
        if ((StringUtils.isNotBlank(artifactSha1) && artifactSha1.equals(sha1)) ||
                (StringUtils.isNotBlank(artifactMd5) && artifactMd5.equals(md5))) {
            return true;
        }
        return false;
    }

    @Override
    protected List<BuildDependencyActionableItem> getDependencyActionableItems(BuildRun run) {
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);

        List<BuildDependencyActionableItem> actionableItems = Lists.newArrayList();
        // As for artifacts, the build is loaded once and its dependency file-info map is fetched
        // once for the whole module walk.
        Build build = buildService.getBuild(run);
        List<Module> modules = build.getModules();
        //optimize calling get to avoid duplicate DB calls
        Map<org.jalrenor.build.api.Dependency, FileInfo> buildFileArtifactsInfo = buildAddon.getBuildDependenciesFileInfos(build);

        if (modules != null) {
            for (Module module : modules) {
                String moduleId = module.getId();
                List<Dependency> dependencies = module.getDependencies();
                if (dependencies != null) {
                    for (Dependency dependency : dependencies) {
                        // Unlike the artifact loop, the break below follows any checksum match, so
                        // if the first matching dependency has no entry in the map, that module
                        // adds nothing.
                        if (dependencyMatches(dependency)) {
                            // double check with the dependency sha1
                            if (buildFileArtifactsInfo.get(dependency) != null) {
                                // A dependency without scopes yields one item with an empty scope
                                // string; with scopes such as compile and test it yields two
                                // items, one per scope.
                                Set<String> scopes = dependency.getScopes();
                                if (CollectionUtils.isNullOrEmpty(scopes)) {
                                    actionableItems.add(new BuildDependencyActionableItem(textContentViewer, run, moduleId, ""));
                                } else {
                                    for (String scope : scopes) {
                                        BuildDependencyActionableItem scopedActionableItem =
                                                new BuildDependencyActionableItem(textContentViewer, run, moduleId, scope);
                                        actionableItems.add(scopedActionableItem);
                                    }
                                }
                            }
                            // only the first matching dependency of each module is used
                            break;
                        }
                    }
                }
            }
        }
        return actionableItems;
    }

    /**
     * Same rule as artifactMatches, applied to the dependency's checksums.
     */
    private boolean dependencyMatches(Dependency dependency) {
        String depSha1 = dependency.getSha1();
        String depMd5 = dependency.getMd5();
        if ((StringUtils.isNotBlank(depSha1) && depSha1.equals(sha1)) ||
                (StringUtils.isNotBlank(depMd5) && depMd5.equals(md5))) {
            return true;
        }
        return false;
    }
}
