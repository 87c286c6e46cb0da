// Stand-in for the server core: the build add-on (retention, rename, artifacts, pattern artifacts, diff, usage) as
// the core and the REST add-on call it; BuildAddonDefault answers without a licence.
package org.talleto.addon.build;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.build.api.BaseBuildFileBean;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildRetention;
import org.jalrenor.build.api.dependency.BuildPatternArtifacts;
import org.jalrenor.build.api.dependency.BuildPatternArtifactsRequest;
import org.jalrenor.build.api.release.BuildArtifactsMapping;
import org.talleto.addon.Addon;
import org.talleto.addon.build.artifacts.ProducedBy;
import org.talleto.addon.build.artifacts.UsedBy;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.build.artifacts.BuildArtifactsRequest;
import org.talleto.api.rest.build.diff.BuildsDiff;
import org.talleto.build.ArtifactoryBuildArtifact;
import org.talleto.build.BuildRun;
import org.talleto.fs.FileInfo;

public interface BuildAddon extends Addon {

    Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfosWithFallback(Build build, List<String> reposToSearch);

    void renameBuildNameProperty(String from, String to);

    BasicStatusHolder discardOldBuilds(String buildName, BuildRetention buildRetention, boolean async);

    BuildPatternArtifacts getBuildPatternArtifacts(BuildPatternArtifactsRequest buildPatternArtifactsRequest,
            String servletContextUrl);

    Map<FileInfo, String> getBuildArtifacts(BuildArtifactsRequest buildArtifactsRequest);

    File getBuildArtifactsArchive(BuildArtifactsRequest buildArtifactsRequest) throws IOException;

    BuildsDiff getBuildsDiff(Build firstBuild, Build secondBuild, String baseStorageInfoUri);

    FileInfo getFileBeanInfo(BaseBuildFileBean artifact, Build build);

    Map<FileInfo, String> mapBuildArtifactsToOutputPaths(Set<FileInfo> fileInfos, BuildArtifactsMapping mapping);

    Set<FileInfo> filterBuildArtifactsByPattern(Set<FileInfo> buildArtifacts, BuildArtifactsMapping mapping);

    void populateArtifactBuildInfo(FileInfo artifact, List<BuildRun> dependencyBuilds, List<BuildRun> producedByBuilds,
            List<ProducedBy> producedByList, List<UsedBy> usedByList);
}
