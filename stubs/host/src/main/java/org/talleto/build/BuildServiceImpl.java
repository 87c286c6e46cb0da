// Stand-in for the server core: the builds, each run's build-info JSON kept as a file under data/builds/<name>/
// (one file per number and start time); a build's files are the stored files with its artifacts' checksums.
package org.talleto.build;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.BaseBuildFileBean;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildType;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.Module;
import org.jalrenor.build.api.release.PromotionStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.build.BuildAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.common.ArtifactoryHome;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.ForbiddenException;

@Service
public class BuildServiceImpl implements InternalBuildService {
    private static final Logger log = LoggerFactory.getLogger(BuildServiceImpl.class);

    /**
     * Reads and writes build-info JSON.
     */
    public static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    @Autowired
    private AqlService aqlService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private AuthorizationService authorizationService;

    private File buildsDir() {
        return new File(ArtifactoryHome.get().getDataDir(), "builds");
    }

    private File nameDir(String buildName) {
        return new File(buildsDir(), encode(buildName));
    }

    private File runFile(String buildName, String buildNumber, String started) {
        long time = StringUtils.isBlank(started) ? 0 : BuildInfoUtils.parseBuildTime(started);
        return new File(nameDir(buildName), encode(buildNumber) + "@" + time + ".json");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void addBuild(Build build) {
        if (StringUtils.isBlank(build.getName()) || StringUtils.isBlank(build.getNumber())
                || StringUtils.isBlank(build.getStarted())) {
            throw new IllegalArgumentException("A build needs a name, a number and a start time.");
        }
        write(build);
        log.info("Added build '{}' #{} ({})", build.getName(), build.getNumber(), build.getStarted());
        ContextHelper.get().beanForType(AddonsManager.class).addonByType(
                org.talleto.addon.license.LicensesAddon.class).performOnBuildArtifacts(build);
        ContextHelper.get().beanForType(AddonsManager.class).addonByType(
                org.talleto.addon.blackduck.BlackDuckAddon.class).performBlackDuckOnBuildArtifacts(build);
        if (build.getBuildRetention() != null) {
            BasicStatusHolder status = ContextHelper.get().beanForType(AddonsManager.class)
                    .addonByType(BuildAddon.class).discardOldBuilds(build.getName(), build.getBuildRetention(), false);
            if (status.hasErrors()) {
                log.warn("Build retention of '{}': {}", build.getName(), status.getLastError().getMessage());
            }
        }
    }

    private void write(Build build) {
        File file = runFile(build.getName(), build.getNumber(), build.getStarted());
        try {
            FileUtils.forceMkdir(file.getParentFile());
            JSON.writeValue(file, build);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not store build '" + build.getName() + "'", e);
        }
    }

    private static Build read(File file) {
        try {
            return JSON.readValue(file, Build.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read build info " + file, e);
        }
    }

    private static BuildRun toRun(Build build) {
        List<PromotionStatus> statuses = build.getStatuses();
        String releaseStatus = statuses == null || statuses.isEmpty() ? null
                : statuses.get(statuses.size() - 1).getStatus();
        return new BuildRunImpl(build.getName(), build.getNumber(), build.getStarted(), releaseStatus);
    }

    private List<Build> builds(String buildName) {
        File[] files = nameDir(buildName).listFiles((dir, name) -> name.endsWith(".json"));
        List<Build> builds = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                builds.add(read(file));
            }
        }
        return builds;
    }

    private List<Build> allBuilds() {
        List<Build> builds = new ArrayList<>();
        for (String name : getBuildNames()) {
            builds.addAll(builds(name));
        }
        return builds;
    }

    private static long startedTime(Build build) {
        return BuildInfoUtils.parseBuildTime(build.getStarted());
    }

    @Override
    public Set<String> getBuildNames() {
        File[] dirs = buildsDir().listFiles(File::isDirectory);
        Set<String> names = new TreeSet<>();
        if (dirs != null) {
            for (File dir : dirs) {
                names.add(URLDecoder.decode(dir.getName(), StandardCharsets.UTF_8));
            }
        }
        return names;
    }

    @Override
    public Build getBuild(BuildRun buildRun) {
        return getBuildInternally(buildRun);
    }

    @Override
    public Build getBuildInternally(BuildRun buildRun) {
        File file = runFile(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted());
        return file.isFile() ? read(file) : null;
    }

    @Override
    public Set<BuildRun> searchBuildsByName(String buildName) {
        return searchBuildsByNameInternally(buildName).stream()
                .filter(run -> authorizationService.isBuildBasicRead(run.getName(), run.getNumber(), run.getStarted()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<BuildRun> searchBuildsByNameInternally(String buildName) {
        return builds(buildName).stream().map(BuildServiceImpl::toRun)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Build getLatestBuildByNameAndStatus(String buildName, String buildStatus) {
        return builds(buildName).stream()
                .filter(build -> "LATEST".equals(buildStatus)
                        || StringUtils.equals(buildStatus, toRun(build).getReleaseStatus()))
                .max(Comparator.comparingLong(BuildServiceImpl::startedTime)).orElse(null);
    }

    @Override
    public Build getLatestBuildByNameAndNumberInternally(String buildName, String buildNumber) {
        return builds(buildName).stream().filter(build -> buildNumber.equals(build.getNumber()))
                .max(Comparator.comparingLong(BuildServiceImpl::startedTime)).orElse(null);
    }

    @Override
    public List<BuildRun> getAllPreviousBuilds(String buildName, String buildNumber, String buildStarted) {
        long started = BuildInfoUtils.parseBuildTime(buildStarted);
        return builds(buildName).stream().filter(build -> startedTime(build) < started)
                .sorted(Comparator.comparingLong(BuildServiceImpl::startedTime).reversed())
                .map(BuildServiceImpl::toRun).collect(Collectors.toList());
    }

    @Override
    public Set<String> findScopes(Build build) {
        Set<String> scopes = new TreeSet<>();
        for (Dependency dependency : dependencies(build)) {
            if (dependency.getScopes() != null) {
                scopes.addAll(dependency.getScopes());
            }
        }
        return scopes;
    }

    @Override
    public boolean isGenericBuild(Build build) {
        return BuildType.GENERIC.equals(build.getType()) || (build.getType() == null && build.getBuildAgent() == null);
    }

    @Override
    public synchronized void deleteBuild(BuildRun buildRun, boolean deleteArtifacts, BasicStatusHolder status) {
        Build build = getBuildInternally(buildRun);
        if (build == null) {
            status.error("Build '" + buildRun.getName() + "' #" + buildRun.getNumber() + " was not found.", 404, log);
            return;
        }
        if (deleteArtifacts) {
            for (ArtifactoryBuildArtifact artifact : getBuildArtifactsFileInfos(build, false, null, null)) {
                if (artifact.getFileInfo() != null) {
                    status.merge(repositoryService.undeploy(artifact.getFileInfo().getRepoPath()));
                }
            }
        }
        FileUtils.deleteQuietly(runFile(buildRun.getName(), buildRun.getNumber(), buildRun.getStarted()));
        File nameDir = nameDir(buildRun.getName());
        String[] left = nameDir.list();
        if (left != null && left.length == 0) {
            FileUtils.deleteQuietly(nameDir);
        }
        log.info("Deleted build '{}' #{} ({})", buildRun.getName(), buildRun.getNumber(), buildRun.getStarted());
    }

    @Override
    public void deleteBuildNumberByRetention(BuildRun buildRun, boolean deleteArtifacts, boolean async,
            BasicStatusHolder status) {
        deleteBuild(buildRun, deleteArtifacts, status);
    }

    @Override
    public void deleteAllBuildsByName(String buildName, boolean deleteArtifacts, BasicStatusHolder status) {
        for (BuildRun run : searchBuildsByNameInternally(buildName)) {
            deleteBuild(run, deleteArtifacts, status);
        }
    }

    @Override
    public synchronized void renameBuilds(String from, String to) {
        for (Build build : builds(from)) {
            File old = runFile(build.getName(), build.getNumber(), build.getStarted());
            build.setName(to);
            write(build);
            FileUtils.deleteQuietly(old);
        }
        FileUtils.deleteQuietly(nameDir(from));
    }

    @Override
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(Build build, boolean useFallBack,
            List<String> reposToSearch, List<String> excludedRepos) {
        Set<ArtifactoryBuildArtifact> result = new HashSet<>();
        for (Artifact artifact : artifacts(build)) {
            List<FileInfo> found = filesWithChecksum(artifact).stream()
                    .filter(info -> reposToSearch == null || reposToSearch.isEmpty()
                            || reposToSearch.contains(info.getRepoKey()))
                    .filter(info -> excludedRepos == null || !excludedRepos.contains(info.getRepoKey()))
                    .collect(Collectors.toList());
            FileInfo ofRun = found.stream().filter(info -> isOfRun(info.getRepoPath(), build)).findFirst()
                    .orElse(null);
            if (ofRun == null && useFallBack && !found.isEmpty()) {
                ofRun = found.get(0);
            }
            result.add(new ArtifactoryBuildArtifact(artifact, ofRun));
        }
        return result;
    }

    private boolean isOfRun(RepoPath repoPath, Build build) {
        org.talleto.md.Properties properties = repositoryService.getProperties(repoPath);
        return properties != null && properties.get("build.name") != null
                && properties.get("build.name").contains(build.getName()) && properties.get("build.number") != null
                && properties.get("build.number").contains(build.getNumber());
    }

    @Override
    public Map<Dependency, FileInfo> getBuildDependenciesFileInfos(Build build) {
        Map<Dependency, FileInfo> result = new HashMap<>();
        for (Dependency dependency : dependencies(build)) {
            List<FileInfo> found = filesWithChecksum(dependency);
            if (!found.isEmpty()) {
                result.put(dependency, found.get(0));
            }
        }
        return result;
    }

    /**
     * The stored files of that SHA-1 (or, for a file known by its MD5 only, that MD5).
     */
    private List<FileInfo> filesWithChecksum(BaseBuildFileBean file) {
        AqlApiItem query;
        if (StringUtils.isNotBlank(file.getSha1())) {
            query = AqlApiItem.create().filter(AqlApiItem.sha1Actual().equal(file.getSha1()));
        } else if (StringUtils.isNotBlank(file.getMd5())) {
            query = AqlApiItem.create().filter(AqlApiItem.md5Actual().equal(file.getMd5()));
        } else {
            return new ArrayList<>();
        }
        List<FileInfo> infos = new ArrayList<>();
        for (AqlItem item : aqlService.executeQueryEager(query).getResults()) {
            FileInfo info = repositoryService.getFileInfo(AqlUtils.fromAql(item));
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }

    @Override
    public Set<BuildRun> findBuildsByArtifactChecksum(String sha1, String md5) {
        return allBuilds().stream().filter(build -> artifacts(build).stream().anyMatch(a -> matches(a, sha1, md5)))
                .map(BuildServiceImpl::toRun).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<BuildRun> findBuildsByDependencyChecksum(String sha1, String md5) {
        return allBuilds().stream()
                .filter(build -> dependencies(build).stream().anyMatch(d -> matches(d, sha1, md5)))
                .map(BuildServiceImpl::toRun).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static boolean matches(BaseBuildFileBean file, String sha1, String md5) {
        return (StringUtils.isNotBlank(sha1) && sha1.equals(file.getSha1()))
                || (StringUtils.isNotBlank(md5) && md5.equals(file.getMd5()));
    }

    private static List<Artifact> artifacts(Build build) {
        List<Artifact> artifacts = new ArrayList<>();
        if (build.getModules() != null) {
            for (Module module : build.getModules()) {
                if (module.getArtifacts() != null) {
                    artifacts.addAll(module.getArtifacts());
                }
            }
        }
        return artifacts;
    }

    private static List<Dependency> dependencies(Build build) {
        List<Dependency> dependencies = new ArrayList<>();
        if (build.getModules() != null) {
            for (Module module : build.getModules()) {
                if (module.getDependencies() != null) {
                    dependencies.addAll(module.getDependencies());
                }
            }
        }
        return dependencies;
    }

    @Override
    public void assertDeletePermissions(String buildName, String buildNumber, String buildStarted) {
        if (!authorizationService.canDeleteBuild(buildName)) {
            throw new ForbiddenException(String.format("User %s is not permitted to delete build '%s' #%s.",
                    authorizationService.currentUsername(), buildName, buildNumber));
        }
    }

    @Override
    public void assertUploadPermissions(String buildName, String buildNumber, String buildStarted) {
        if (!authorizationService.canUploadBuild(buildName, buildNumber)) {
            throw new ForbiddenException(String.format("User %s is not permitted to upload build '%s' #%s.",
                    authorizationService.currentUsername(), buildName, buildNumber));
        }
    }
}
