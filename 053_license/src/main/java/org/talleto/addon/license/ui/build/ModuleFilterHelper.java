/*
 * Shared Guava predicates and comparators that sort license models by approval, validity, unknown,
 * not-found, neutral, selected and overridable state, plus static helpers that count, sort, group
 * and filter those models for the build license screens. The Wicket model type and the plain
 * ModuleLicenseModel type get parallel predicate and comparator pairs that use the same logic.
 * Published-module filtering and published-dependency matching both gather the modules' artifacts
 * into a set once, in a constructor. They then match each input against that set by SHA-1 or MD5
 * checksum. The class holds no mutable static state, and its private constructor keeps it from
 * being created or extended from outside.
 */
package org.talleto.addon.license.ui.build;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.model.license.ModuleLicenseModelWicket;
import org.talleto.api.license.ModuleLicenseModel;
import org.talleto.util.CollectionUtils;
import org.jalrenor.build.api.Artifact;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.Module;

public abstract class ModuleFilterHelper {

    private ModuleFilterHelper() {
    }

    //Approved license predicate
    public static final Predicate<ModuleLicenseModelWicket> APPROVED_LICENSE = new Predicate<ModuleLicenseModelWicket>() {
        @Override
        public boolean apply(ModuleLicenseModelWicket input) {
            if (input.getLicense().isApproved() && input.getLicense().isValidLicense()) {
                return true;
            }
            return false;
        }
    };

    /**
     * Matches valid licenses that are not approved. Together with APPROVED_LICENSE this splits
     * valid licenses into two disjoint groups, which modelListIsNeutral relies on.
     */
    public static final Predicate<ModuleLicenseModelWicket> NOT_APPROVED_LICENSE = new Predicate<ModuleLicenseModelWicket>() {
        @Override
        public boolean apply(ModuleLicenseModelWicket input) {
            if (!input.getLicense().isApproved() && input.getLicense().isValidLicense()) {
                return true;
            }
            return false;
        }
    };

    /**
     * Same approved-and-valid rule as APPROVED_LICENSE, applied to the plain model type that
     * modelListIsNeutralLicense uses.
     */
    public static final Predicate<ModuleLicenseModel> APPROVED_MODULE_LICENSE = new Predicate<ModuleLicenseModel>() {
        @Override
        public boolean apply(ModuleLicenseModel input) {
            if (input.getLicense().isApproved() && input.getLicense().isValidLicense()) {
                return true;
            }
            return false;
        }
    };

    /**
     * Counterpart of NOT_APPROVED_LICENSE for the plain model type.
     */
    public static final Predicate<ModuleLicenseModel> NOT_APPROVED_MODULE_LICENSE = new Predicate<ModuleLicenseModel>() {
        @Override
        public boolean apply(ModuleLicenseModel input) {
            if (!input.getLicense().isApproved() && input.getLicense().isValidLicense()) {
                return true;
            }
            return false;
        }
    };

    public static final Predicate<ModuleLicenseModelWicket> UNKNOWN_LICENSE = new Predicate<ModuleLicenseModelWicket>() {
        @Override
        public boolean apply(ModuleLicenseModelWicket input) {
            return input.getLicense().isUnknown();
        }
    };

    public static final Predicate<ModuleLicenseModelWicket> NOT_FOUND_LICENSE = new Predicate<ModuleLicenseModelWicket>() {
        @Override
        public boolean apply(ModuleLicenseModelWicket input) {
            return input.getLicense().isNotFound();
        }
    };

    /**
     * Reads the neutral flag stored on the model itself. It does not derive neutrality from a set
     * of licenses the way modelListIsNeutral does.
     */
    public static final Predicate<ModuleLicenseModelWicket> NEUTRAL_MODEL = new Predicate<ModuleLicenseModelWicket>() {
        @Override
        public boolean apply(ModuleLicenseModelWicket input) {
            return input.isNeutral();
        }
    };

    /**
     * Orders models by the natural order of their ids. sortModelsAccordingToStatus uses it as the
     * tie-breaker.
     */
    public static final Comparator<ModuleLicenseModelWicket> ID_COMPARATOR = new Comparator<ModuleLicenseModelWicket>() {
        @Override
        public int compare(ModuleLicenseModelWicket o1, ModuleLicenseModelWicket o2) {
            return o1.getId().compareTo(o2.getId());
        }
    };

    public static final Comparator<ModuleLicenseModel> MODULE_ID_COMPARATOR = new Comparator<ModuleLicenseModel>() {
        @Override
        public int compare(ModuleLicenseModel o1, ModuleLicenseModel o2) {
            return o1.getId().compareTo(o2.getId());
        }
    };

    public static final Predicate<ModuleLicenseModelWicket> SELECTED_LICENSES = new Predicate<ModuleLicenseModelWicket>() {
        @Override
        public boolean apply(@Nonnull ModuleLicenseModelWicket input) {
            return input.isSelected();
        }
    };

    /**
     * Matches models whose isOverridable is true, the same flag that sortModelsAccordingToStatus
     * ranks first.
     */
    public static final Predicate<ModuleLicenseModelWicket> SELECTABLE_PREDICATE = new Predicate<ModuleLicenseModelWicket>() {
        @Override
        public boolean apply(@Nonnull ModuleLicenseModelWicket input) {
            return input.isOverridable();
        }
    };

    /**
     * Orders by license name, then by extracted license name when the license names are equal.
     * Both names must be non-null for the comparison to run.
     */
    public static class LicenseModelComparator implements Comparator<ModuleLicenseModel>, Serializable {
        @Override
        public int compare(ModuleLicenseModel o1, ModuleLicenseModel o2) {
            int result = o1.getLicense().getName().compareTo(o2.getLicense().getName());
            if (result == 0) {
                result = o1.getExtractedLicense().getName().compareTo(o2.getExtractedLicense().getName());
            }
            return result;
        }
    }

    /**
     * Same two-level name ordering for the Wicket model type. For example, licenses named Apache
     * and MIT compare negative, so Apache sorts first.
     */
    public static class LicenseModelLexicographicComparator implements Comparator<ModuleLicenseModelWicket>, Serializable {
        @Override
        public int compare(ModuleLicenseModelWicket o1, ModuleLicenseModelWicket o2) {
            int result = o1.getLicense().getName().compareTo(o2.getLicense().getName());
            if (result == 0) {
                result = o1.getExtractedLicense().getName().compareTo(o2.getExtractedLicense().getName());
            }
            return result;
        }
    }

    /**
     * Keeps only the models whose checksum matches an artifact of one of the given modules. A null
     * or empty input on either side returns a new empty set without building the predicate. The
     * result is a HashSet, so models that are equal under equals collapse into one entry.
     */
    public static Set<ModuleLicenseModelWicket> getPublishedModulesFromModelList(Collection<ModuleLicenseModelWicket> models, Collection<Module> modules) {
        if (CollectionUtils.isNullOrEmpty(models) || CollectionUtils.isNullOrEmpty(modules)) {
            return Sets.newHashSet();
        }
        return Sets.newHashSet(Iterables.filter(models, new PublishedModuleFilterPredicate(modules)));
    }

    /**
     * Sorts the given list in place by status (the comparator below is applied in reverse):
     * 1. Overridable models
     * 2. Models with an unknown license or extracted license
     * 3. The rest, ordered by repo path presence and not-found status
     * Ties are broken by the model id.
     */
    public static void sortModelsAccordingToStatus(List<ModuleLicenseModelWicket> data) {

        // The comparator ranks the preferred status highest. Returning 1 therefore means o1 ends
        // up earlier, because of the reversal at the end of the method.
        Comparator<ModuleLicenseModelWicket> comparator = new Comparator<ModuleLicenseModelWicket>() {
            @Override
            public int compare(ModuleLicenseModelWicket o1, ModuleLicenseModelWicket o2) {
                if (o1.isOverridable() && o2.isOverridable()) {
                    return ID_COMPARATOR.compare(o1, o2);
                }
                if (o1.isOverridable()) {
                    return 1;
                }
                if (o2.isOverridable()) {
                    return -1;
                }

                // A model counts as unknown when either its license or its extracted license is
                // unknown. Two such models fall back to the id order.
                if ((o1.getExtractedLicense().isUnknown() || o1.getLicense().isUnknown()) && (o2.getExtractedLicense().isUnknown() || o2.getLicense().isUnknown())) {
                    return ID_COMPARATOR.compare(o1, o2);
                }

                if (o1.getExtractedLicense().isUnknown() || o1.getLicense().isUnknown()) {
                    return 1;
                }

                if (o2.getExtractedLicense().isUnknown() || o2.getLicense().isUnknown()) {
                    return -1;
                }
                // From here on, neither model is overridable or unknown. A null repo path ranks
                // lowest, so after the reversal, models that have a repo path come first.
                if (o1.getRepoPath() == null && o2.getRepoPath() == null) {
                    return o1.getId().compareTo(o2.getId());
                }
                if (o1.getRepoPath() == null) {
                    return -1;
                }
                if (o2.getRepoPath() == null) {
                    return 1;
                }

                // Not-found ranks below found, so among models with a repo path the found ones end
                // up earlier.
                if (o1.isNotFound() && o2.isNotFound()) {
                    return o1.getId().compareTo(o2.getId());
                }
                if (o1.isNotFound()) {
                    return -1;
                }
                if (o2.isNotFound()) {
                    return 1;
                }
                return ID_COMPARATOR.compare(o1, o2);
            }
        };
        // Collections.sort sorts the list in place, so the list must be modifiable. Reversing the
        // comparator also reverses the id tie-breaker, so models with equal status end in
        // descending id order, with id b placed before id a.
        Collections.sort(data, ComparatorUtils.reversedComparator(comparator));
    }

    /**
     * Returns true only when the collection holds at least one approved valid license and at least
     * one unapproved valid license. An empty collection, or one holding only invalid licenses,
     * returns false. Each any call stops at its first match.
     */
    public static boolean modelListIsNeutral(Collection<ModuleLicenseModelWicket> models) {
        if (Iterables.any(models, APPROVED_LICENSE) && Iterables.any(models, NOT_APPROVED_LICENSE)) {
            return true;
        }
        return false;
    }

    /**
     * Same mixed-approval test as modelListIsNeutral, for collections of the plain model type.
     */
    public static boolean modelListIsNeutralLicense(Collection<ModuleLicenseModel> models) {
        if (Iterables.any(models, APPROVED_MODULE_LICENSE) && Iterables.any(models, NOT_APPROVED_MODULE_LICENSE)) {
            return true;
        }
        return false;
    }

    /**
     * Stops at the first model that reports conflicts. An empty iterable gives false.
     */
    public static boolean hasConflicts(Iterable<ModuleLicenseModelWicket> models) {
        for (ModuleLicenseModelWicket model : models) {
            if (model.hasConflicts()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the license's unknown flag, not the extracted license's. The unknown tier in
     * sortModelsAccordingToStatus checks both.
     */
    public static Set<ModuleLicenseModelWicket> getUnknownLicenses(List<ModuleLicenseModelWicket> data) {
        return Sets.newHashSet(Iterables.filter(data, UNKNOWN_LICENSE));
    }

    /**
     * Inverts each model's scope list into a map from scope to models. A model with scopes compile
     * and test goes under both keys, and a model with no scopes goes under none. HashMultimap
     * keeps the values for each key as a set, so a scope listed twice on one model still maps to
     * that model once.
     */
    public static Multimap<String, ModuleLicenseModelWicket> getModuleScopeMapping(Collection<ModuleLicenseModelWicket> models) {
        Multimap<String, ModuleLicenseModelWicket> scopeMap = HashMultimap.create();
        for (ModuleLicenseModelWicket model : models) {
            for (String scope : model.getScopes()) {
                scopeMap.put(scope, model);
            }
        }
        return scopeMap;
    }

    /**
     * Matches a dependency when its SHA-1 or MD5 equals the matching checksum of any artifact from
     * the given modules, which marks the dependencies the build itself publishes.
     */
    public static class RemovePublishedDependencies implements Predicate<Dependency> {
        /**
         * Filled once in the constructor from every module's artifacts. Modules with a null or
         * empty artifact list add nothing.
         */
        private Set<Artifact> moduleArtifacts = Sets.newHashSet();

        public RemovePublishedDependencies(Collection<Module> modules) {

            for (Module module : modules) {
                if (CollectionUtils.notNullOrEmpty(module.getArtifacts())) {
                    moduleArtifacts.addAll(module.getArtifacts());
                }
            }
        }

        @Override
        public boolean apply(@Nonnull Dependency input) {
            for (Artifact artifact : moduleArtifacts) {
                if (StringUtils.isNotBlank(artifact.getSha1()) && artifact.getSha1().equals(input.getSha1())) {
                    return true;
                }
                if (StringUtils.isNotBlank(artifact.getMd5()) && artifact.getMd5().equals(input.getMd5())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same checksum matching as RemovePublishedDependencies, applied to license models. Only
     * getPublishedModulesFromModelList creates it.
     */
    private static class PublishedModuleFilterPredicate implements Predicate<ModuleLicenseModelWicket> {

        private Set<Artifact> moduleArtifacts = Sets.newHashSet();

        private PublishedModuleFilterPredicate(Collection<Module> modules) {
            for (Module module : modules) {
                if (CollectionUtils.notNullOrEmpty(module.getArtifacts())) {
                    moduleArtifacts.addAll(module.getArtifacts());
                }
            }
        }

        @Override
        public boolean apply(@Nonnull ModuleLicenseModelWicket input) {
            for (Artifact artifact : moduleArtifacts) {
                if (StringUtils.isNotBlank(artifact.getSha1()) && artifact.getSha1().equals(input.getSha1())) {
                    return true;
                }
                if (StringUtils.isNotBlank(artifact.getMd5()) && artifact.getMd5().equals(input.getMd5())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns true for a dependency that shares no scope with the given set. With scopes
     * {compile}: a dependency in test and runtime gives true, one in compile gives false, and one
     * with no scopes gives true.
     */
    public static class RemoveDependenciesWithoutIndicatedScopes implements Predicate<Dependency> {

        /**
         * Held by reference, not copied, so later changes to the caller's set change the results.
         */
        private Set<String> scopes;

        public RemoveDependenciesWithoutIndicatedScopes(Set<String> scopes) {
            this.scopes = scopes;

        }

        @Override
        public boolean apply(@Nonnull Dependency input) {

            // A null or empty scope set means there is no scope filter, so no dependency is
            // matched.
            if (CollectionUtils.isNullOrEmpty(scopes)) {
                return false;
            }

            if(CollectionUtils.isNullOrEmpty(input.getScopes())) {
                return true;
            }

            for (String scope : input.getScopes()) {
                if (scopes.contains(scope)) {
                    return false;
                }
            }
            return true;
        }
    }
}
