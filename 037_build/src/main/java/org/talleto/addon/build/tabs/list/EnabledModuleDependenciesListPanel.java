/*
 * Lists the dependencies of a build module in a table, with one row per dependency scope. The
 * constructor stores the build and dependencies before calling the inherited addTable, and it
 * catches RepositoryRuntimeException to log it and show a feedback error. getDependencies flattens
 * the dependencies into items marked UNCHANGED. populateModuleDependencyActionableItem hands a
 * list of items, together with the build, to the BuildAddon found through AddonsManager.
 */
package org.talleto.addon.build.tabs.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.wicket.BuildAddon;
import org.talleto.api.build.diff.BuildsDiffStatus;
import org.talleto.api.context.ContextHelper;
import org.talleto.sapi.common.RepositoryRuntimeException;
import org.talleto.util.CollectionUtils;
import org.talleto.webapp.wicket.page.build.actionable.ModuleDependencyActionableItem;
import org.talleto.webapp.wicket.page.build.tabs.list.BaseModuleDependenciesListPanel;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.builder.DependencyBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnabledModuleDependenciesListPanel extends BaseModuleDependenciesListPanel {
    private static final Logger log = LoggerFactory.getLogger(EnabledModuleDependenciesListPanel.class);

    private Build build;
    private List<Dependency> dependencies;

    public EnabledModuleDependenciesListPanel(String id, Build build, List<Dependency> dependencies) {
        super(id);
        this.build = build;
        this.dependencies = dependencies;
        // Assigning the fields first means getDependencies reads the given values if the table
        // asks for rows during construction.
        try {
            addTable();
        } catch (RepositoryRuntimeException rre) {
            String errorMessage = "An error occurred while loading the produced dependency list";
            log.error(errorMessage, rre);
            error(errorMessage);
        }
    }

    @Override
    public List<ModuleDependencyActionableItem> getDependencies() {
        // For example, a dependency with the scopes compile and test yields two items, one per
        // scope. A dependency whose scopes are null or empty yields one item holding the original
        // object, and a null dependencies list returns an empty list.
        List<ModuleDependencyActionableItem> dependenciesToReturn = Lists.newArrayList();
        if (dependencies != null) {
            for (Dependency dependency : dependencies) {
                Set<String> scopes = dependency.getScopes();
                if (CollectionUtils.notNullOrEmpty(scopes)) {
                    // One item per scope, each holding a copy of the dependency with only that scope
                    for (String scope : scopes) {
                        // The copy is built from id, md5, properties, requiredBy, sha1 and type
                        // plus the single scope. The per-scope items follow the iteration order of
                        // the scopes set.
                        Dependency copy = new DependencyBuilder().id(dependency.getId()).md5(dependency.getMd5()).
                                properties(dependency.getProperties()).requiredBy(dependency.getRequiredBy())
                                .scopes(Sets.newHashSet(scope)).sha1(dependency.getSha1()).type(dependency.getType()).build();
                        // The first constructor argument is passed as null, and every item is
                        // marked UNCHANGED, whether it holds a copy or the original.
                        dependenciesToReturn.add(new ModuleDependencyActionableItem(null, copy, BuildsDiffStatus.UNCHANGED));
                    }
                } else {
                    dependenciesToReturn.add(new ModuleDependencyActionableItem(null, dependency, BuildsDiffStatus.UNCHANGED));
                }
            }
            return dependenciesToReturn;
        } else {
            return dependenciesToReturn;
        }
    }

    protected List<ModuleDependencyActionableItem> populateModuleDependencyActionableItem(
            List<ModuleDependencyActionableItem> dependencies) {
        // The addon is looked up from the application context on each call rather than held in a
        // field.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);
        return buildAddon.populateModuleDependencyActionableItem(build, dependencies);
    }
}
