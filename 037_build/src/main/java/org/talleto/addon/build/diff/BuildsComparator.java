/*
 * Artifact and dependency comparison first flatten all modules of each build into
 * insertion-ordered maps, keyed by artifact name or dependency id, with the first occurrence kept.
 * The first build's entries are walked to set each status. The second build's leftover entries are
 * then appended as REMOVED, so those rows always come last. Properties follow the same two passes,
 * but in sorted key order. Every artifact and dependency row costs one repository query, through
 * storedFile, to locate the stored file. No state is kept, so one instance can compare any number
 * of build pairs.
 */
package org.talleto.addon.build.diff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.BaseBuildFileBean;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.Module;
import org.talleto.api.build.diff.BuildsDiffArtifactModel;
import org.talleto.api.build.diff.BuildsDiffBaseFileModel;
import org.talleto.api.build.diff.BuildsDiffDependencyModel;
import org.talleto.api.build.diff.BuildsDiffPropertyModel;
import org.talleto.api.build.diff.BuildsDiffStatus;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.repo.RepoPath;

/**
 * Compares a build with another (usually an earlier run): its artifacts by name, its dependencies by id and its
 * properties by key. An item only in the first build is NEW, only in the second REMOVED; in both, UNCHANGED when
 * the checksums (or the value) are equal, else UPDATED.
 */
public class BuildsComparator {

    /**
     * Both builds must be non-null, since artifacts() reads their modules directly.
     */
    public List<BuildsDiffBaseFileModel> compareArtifacts(Build first, Build second) {
        Map<String, Artifact> firstArtifacts = artifacts(first);
        Map<String, Artifact> secondArtifacts = artifacts(second);
        List<BuildsDiffBaseFileModel> models = new ArrayList<>();
        for (Map.Entry<String, Artifact> entry : firstArtifacts.entrySet()) {
            // Matching is by name only, so an artifact renamed between the runs shows as one NEW
            // row and one REMOVED row rather than UPDATED.
            Artifact other = secondArtifacts.get(entry.getKey());
            BuildsDiffArtifactModel model = new BuildsDiffArtifactModel();
            fill(model, entry.getValue(), other);
            model.setName(entry.getValue().getName());
            model.setDiffName(other != null ? other.getName() : null);
            models.add(model);
        }
        // REMOVED rows follow all of the first build's rows, in the second build's module order.
        for (Map.Entry<String, Artifact> entry : secondArtifacts.entrySet()) {
            if (!firstArtifacts.containsKey(entry.getKey())) {
                BuildsDiffArtifactModel model = new BuildsDiffArtifactModel();
                fillRemoved(model, entry.getValue());
                model.setName(entry.getValue().getName());
                models.add(model);
            }
        }
        return models;
    }

    public List<BuildsDiffBaseFileModel> compareDependencies(Build first, Build second) {
        Map<String, Dependency> firstDependencies = dependencies(first);
        Map<String, Dependency> secondDependencies = dependencies(second);
        List<BuildsDiffBaseFileModel> models = new ArrayList<>();
        for (Map.Entry<String, Dependency> entry : firstDependencies.entrySet()) {
            Dependency other = secondDependencies.get(entry.getKey());
            BuildsDiffDependencyModel model = new BuildsDiffDependencyModel();
            fill(model, entry.getValue(), other);
            model.setName(entry.getValue().getId());
            model.setDiffName(other != null ? other.getId() : null);
            // Scopes are taken from the first build's dependency only. A change of scope alone
            // leaves the status UNCHANGED, because fill compares checksums only.
            model.setScopes(entry.getValue().getScopes());
            models.add(model);
        }
        for (Map.Entry<String, Dependency> entry : secondDependencies.entrySet()) {
            if (!firstDependencies.containsKey(entry.getKey())) {
                BuildsDiffDependencyModel model = new BuildsDiffDependencyModel();
                fillRemoved(model, entry.getValue());
                model.setName(entry.getValue().getId());
                model.setScopes(entry.getValue().getScopes());
                models.add(model);
            }
        }
        return models;
    }

    public List<BuildsDiffPropertyModel> compareProperties(Build first, Build second) {
        // A build without properties counts as having none. Then every key of the other build
        // becomes NEW or REMOVED.
        Properties firstProperties = first.getProperties() != null ? first.getProperties() : new Properties();
        Properties secondProperties = second.getProperties() != null ? second.getProperties() : new Properties();
        List<BuildsDiffPropertyModel> models = new ArrayList<>();
        // Keys are sorted so that the rows come out in a stable order. Example: first {a=1, b=2}
        // and second {b=3, c=4} give a NEW, b UPDATED, then c REMOVED.
        for (String key : new TreeSet<>(firstProperties.stringPropertyNames())) {
            String value = firstProperties.getProperty(key);
            String otherValue = secondProperties.getProperty(key);
            // The value is never null here, because its key was listed by stringPropertyNames of
            // the same Properties.
            BuildsDiffStatus status = otherValue == null ? BuildsDiffStatus.NEW
                    : value.equals(otherValue) ? BuildsDiffStatus.UNCHANGED : BuildsDiffStatus.UPDATED;
            models.add(new BuildsDiffPropertyModel(key, value, otherValue, status));
        }
        for (String key : new TreeSet<>(secondProperties.stringPropertyNames())) {
            // A null value means the key is absent from the first build, so only keys unique to
            // the second build get a REMOVED row.
            if (firstProperties.getProperty(key) == null) {
                models.add(new BuildsDiffPropertyModel(key, null, secondProperties.getProperty(key),
                        BuildsDiffStatus.REMOVED));
            }
        }
        return models;
    }

    /**
     * The model carries the first build's type and checksums even when the status is UPDATED. The
     * other file's checksums are used only to choose the status.
     */
    private void fill(BuildsDiffBaseFileModel model, BaseBuildFileBean file, BaseBuildFileBean other) {
        model.setType(file.getType());
        model.setSha1(file.getSha1());
        model.setMd5(file.getMd5());
        if (other == null) {
            model.setStatus(BuildsDiffStatus.NEW);
        } else if (sameChecksums(file, other)) {
            model.setStatus(BuildsDiffStatus.UNCHANGED);
        } else {
            model.setStatus(BuildsDiffStatus.UPDATED);
        }
        model.setRepoPath(storedFile(file));
    }

    private void fillRemoved(BuildsDiffBaseFileModel model, BaseBuildFileBean file) {
        model.setType(file.getType());
        model.setSha1(file.getSha1());
        model.setMd5(file.getMd5());
        model.setStatus(BuildsDiffStatus.REMOVED);
        model.setRepoPath(storedFile(file));
    }

    private static boolean sameChecksums(BaseBuildFileBean one, BaseBuildFileBean other) {
        // SHA-1 decides whenever either side has one. One blank and one set gives UPDATED, even
        // with equal MD5s. MD5 is consulted only when both SHA-1s are blank; then two null MD5s
        // count as equal and give UNCHANGED.
        if (StringUtils.isNotBlank(one.getSha1()) || StringUtils.isNotBlank(other.getSha1())) {
            return StringUtils.equals(one.getSha1(), other.getSha1());
        }
        return StringUtils.equals(one.getMd5(), other.getMd5());
    }

    /**
     * The first stored file with the file's SHA-1; null when none (or when no server context is there).
     */
    private static RepoPath storedFile(BaseBuildFileBean file) {
        // With no server context set, or a file without SHA-1, no lookup is attempted and the row
        // gets no repository path.
        ArtifactoryContext context = ContextHelper.get();
        if (context == null || StringUtils.isBlank(file.getSha1())) {
            return null;
        }
        // The query asks for every stored file with that SHA-1, but only the first result is used.
        // This code imposes no ordering, so which copy is picked among several is up to the query.
        List<AqlItem> items = context.beanForType(AqlService.class)
                .executeQueryEager(AqlApiItem.create().filter(AqlApiItem.sha1Actual().equal(file.getSha1())))
                .getResults();
        return items.isEmpty() ? null : AqlUtils.fromAql(items.get(0));
    }

    private static Map<String, Artifact> artifacts(Build build) {
        Map<String, Artifact> artifacts = new LinkedHashMap<>();
        if (build.getModules() != null) {
            for (Module module : build.getModules()) {
                if (module.getArtifacts() != null) {
                    for (Artifact artifact : module.getArtifacts()) {
                        // putIfAbsent keeps the first module's entry when several modules list the
                        // same name. Later copies, even with other checksums, take no part in the
                        // comparison.
                        artifacts.putIfAbsent(artifact.getName(), artifact);
                    }
                }
            }
        }
        return artifacts;
    }

    private static Map<String, Dependency> dependencies(Build build) {
        Map<String, Dependency> dependencies = new LinkedHashMap<>();
        if (build.getModules() != null) {
            for (Module module : build.getModules()) {
                if (module.getDependencies() != null) {
                    for (Dependency dependency : module.getDependencies()) {
                        dependencies.putIfAbsent(dependency.getId(), dependency);
                    }
                }
            }
        }
        return dependencies;
    }
}
