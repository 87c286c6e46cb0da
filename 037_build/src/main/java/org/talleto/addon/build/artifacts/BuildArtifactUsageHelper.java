/*
 * Both populate methods walk every module of one build and append rows to the lists handed to the
 * constructor, so a caller can feed several builds through one helper and read the lists
 * afterwards; nothing is reset or deduplicated between calls. Each row takes the run's name,
 * number and start time from the BuildRun, and the module id and build URL from the Build. The
 * build's own artifact and dependency checksums are compared against the one FileInfo given at
 * construction. A null build, or one with no modules, adds nothing.
 */
package org.talleto.addon.build.artifacts;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.BaseBuildFileBean;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.Module;
import org.talleto.build.BuildRun;
import org.talleto.fs.FileInfo;

/**
 * Adds the rows of the builds that produced a stored file (an artifact of one of their modules) and of those that
 * used it (a dependency, one row per scope), matched by SHA-1 or MD5.
 */
public class BuildArtifactUsageHelper {

    private final FileInfo artifact;
    private final List<ProducedBy> producedByList;
    private final List<UsedBy> usedByList;

    public BuildArtifactUsageHelper(FileInfo artifact, List<ProducedBy> producedByList, List<UsedBy> usedByList) {
        this.artifact = artifact;
        this.producedByList = producedByList;
        this.usedByList = usedByList;
    }

    /**
     * Adds one row per matching artifact entry, so a module that lists the same file twice yields
     * two rows for that module.
     */
    public void populateArtifactProducedBy(BuildRun buildRun, Build build) {
        if (build == null || build.getModules() == null) {
            return;
        }
        for (Module module : build.getModules()) {
            if (module.getArtifacts() == null) {
                continue;
            }
            for (Artifact moduleArtifact : module.getArtifacts()) {
                if (matches(moduleArtifact)) {
                    producedByList.add(new ProducedBy(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted(),
                            module.getId(), build.getUrl()));
                }
            }
        }
    }

    public void populateBuildUsedBy(BuildRun buildRun, Build build) {
        if (build == null || build.getModules() == null) {
            return;
        }
        for (Module module : build.getModules()) {
            if (module.getDependencies() == null) {
                continue;
            }
            for (Dependency dependency : module.getDependencies()) {
                if (!matches(dependency)) {
                    continue;
                }
                // A dependency with no scopes still gets one row, with an empty scope, so that the
                // use is not lost. One with scopes gets one row per scope. For example, scopes
                // [compile, test] give two rows that differ only in scope.
                if (dependency.getScopes() == null || dependency.getScopes().isEmpty()) {
                    usedByList.add(new UsedBy(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted(),
                            module.getId(), build.getUrl(), ""));
                } else {
                    for (String scope : dependency.getScopes()) {
                        usedByList.add(new UsedBy(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted(),
                                module.getId(), build.getUrl(), scope));
                    }
                }
            }
        }
    }

    /**
     * Either checksum is enough. A blank checksum on the build side never matches, so a build
     * entry with a blank SHA-1 and an equal MD5 still counts. An entry whose SHA-1 differs from
     * the stored file's but whose MD5 is equal also counts.
     */
    private boolean matches(BaseBuildFileBean file) {
        return (StringUtils.isNotBlank(file.getSha1()) && file.getSha1().equals(artifact.getSha1()))
                || (StringUtils.isNotBlank(file.getMd5()) && file.getMd5().equals(artifact.getMd5()));
    }
}
