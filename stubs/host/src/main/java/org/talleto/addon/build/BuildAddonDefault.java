// Stand-in for the server core: its default (unlicensed) build add-on: no retention, no rename of properties, no
// build artifacts, pattern artifacts or diff, no usage rows.
package org.talleto.addon.build;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.build.api.BaseBuildFileBean;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildRetention;
import org.jalrenor.build.api.dependency.BuildPatternArtifacts;
import org.jalrenor.build.api.dependency.BuildPatternArtifactsRequest;
import org.jalrenor.build.api.release.BuildArtifactsMapping;
import org.springframework.stereotype.Component;
import org.talleto.addon.build.artifacts.ProducedBy;
import org.talleto.addon.build.artifacts.UsedBy;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.build.artifacts.BuildArtifactsRequest;
import org.talleto.api.rest.build.diff.BuildsDiff;
import org.talleto.build.ArtifactoryBuildArtifact;
import org.talleto.build.BuildRun;
import org.talleto.fs.FileInfo;

@Component
public class BuildAddonDefault implements BuildAddon {

    @Override
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfosWithFallback(Build build,
            List<String> reposToSearch) {
        return new HashSet<>();
    }

    @Override
    public void renameBuildNameProperty(String from, String to) {
    }

    @Override
    public BasicStatusHolder discardOldBuilds(String buildName, BuildRetention buildRetention, boolean async) {
        return new BasicStatusHolder();
    }

    @Override
    public BuildPatternArtifacts getBuildPatternArtifacts(BuildPatternArtifactsRequest buildPatternArtifactsRequest,
            String servletContextUrl) {
        return new BuildPatternArtifacts();
    }

    @Override
    public Map<FileInfo, String> getBuildArtifacts(BuildArtifactsRequest buildArtifactsRequest) {
        return null;
    }

    @Override
    public File getBuildArtifactsArchive(BuildArtifactsRequest buildArtifactsRequest) {
        return null;
    }

    @Override
    public BuildsDiff getBuildsDiff(Build firstBuild, Build secondBuild, String baseStorageInfoUri) {
        return null;
    }

    @Override
    public FileInfo getFileBeanInfo(BaseBuildFileBean artifact, Build build) {
        return null;
    }

    @Override
    public Map<FileInfo, String> mapBuildArtifactsToOutputPaths(Set<FileInfo> fileInfos,
            BuildArtifactsMapping mapping) {
        return Collections.emptyMap();
    }

    @Override
    public Set<FileInfo> filterBuildArtifactsByPattern(Set<FileInfo> buildArtifacts, BuildArtifactsMapping mapping) {
        return Collections.emptySet();
    }

    @Override
    public void populateArtifactBuildInfo(FileInfo artifact, List<BuildRun> dependencyBuilds,
            List<BuildRun> producedByBuilds, List<ProducedBy> producedByList, List<UsedBy> usedByList) {
    }
}
