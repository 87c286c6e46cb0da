// Stand-in for the server core: the builds (build-info JSON) as the parts and the web UI read them.
package org.talleto.api.build;

import java.util.List;
import java.util.Set;

import org.jalrenor.build.api.Build;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.build.BuildRun;

public interface BuildService {

    /**
     * Stores the build-info (a run of the build); a run of that name, number and start time is replaced.
     */
    void addBuild(Build build);

    /**
     * The build-info of the run; null when it is not stored.
     */
    Build getBuild(BuildRun buildRun);

    /**
     * The runs of that name the current user may read.
     */
    Set<BuildRun> searchBuildsByName(String buildName);

    /**
     * The names of the stored builds.
     */
    Set<String> getBuildNames();

    /**
     * The latest run of that name ("LATEST" for any status), or the latest whose last promotion has that status.
     */
    Build getLatestBuildByNameAndStatus(String buildName, String buildStatus);

    /**
     * The runs of that name started before the given one, the newest first.
     */
    List<BuildRun> getAllPreviousBuilds(String buildName, String buildNumber, String buildStarted);

    /**
     * The scopes of the build's dependencies.
     */
    Set<String> findScopes(Build build);

    /**
     * Whether the build comes from no particular build tool.
     */
    boolean isGenericBuild(Build build);

    void deleteBuild(BuildRun buildRun, boolean deleteArtifacts, BasicStatusHolder status);

    void deleteAllBuildsByName(String buildName, boolean deleteArtifacts, BasicStatusHolder status);

    /**
     * Gives every run of the build the new name.
     */
    void renameBuilds(String from, String to);
}
