/*
 * Picks gem files from the children of a repository folder and reduces them to the latest version
 * of each gem name. Child names are first filtered by prefix or by substring. Their gem.version
 * and gem.platform properties are then read through RepoHelper.getProperties and turned into
 * NameVersionPlatformTuple values, and children without a version property are dropped.
 * getLatestsByNames groups these tuples by gem name, removes pre-release versions, sorts with
 * NvpComparator and maps the last tuple back to its child file name. The other public methods
 * expose the raw prefix filter, the plain child listing and tuple builders, one of which also
 * reads runtime dependencies.
 */
package org.talleto.addon.gems.helpers;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.index.merge.NvpComparator;
import org.talleto.addon.gems.model.NameVersionPlatformRequirementsTuple;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FinderHelper {
    private static final Logger log = LoggerFactory.getLogger(FinderHelper.class);


    /**
     * Find all exact latest by name.
     */
    public static List<String> findLatestVersionWithExactName(String repoKey, String path, String name,
            RepositoryService repositoryService, PropertiesService propertiesService) {

        // We use [nvp.name-] instead of [nvp.name] so that children whose names merely start with the
        // requested name (e.g. dashboard-1.0.gem when dash was requested) are not picked up.
        List<String> names = getChildrenNamesWithNamePrefixes(repoKey, path, Lists.newArrayList(
                name + "-"
        ), repositoryService);

        // Get all name and version candidates as java objects.
        Map<String, NameVersionPlatformTuple> nameToNvp = buildNvpMap(repoKey, names, propertiesService);

        // Remove entries whose gem name is not exactly the requested one, since the prefix
        // match above also catches names like bell-chaser when bell was requested.
        Set<String> notExact = Sets.newHashSet();
        // Keys are collected first and removed in a second loop, because removing from the HashMap
        // while iterating its entry set could throw ConcurrentModificationException.
        for (Map.Entry<String, NameVersionPlatformTuple> entry : nameToNvp.entrySet()) {
            NameVersionPlatformTuple nvp = entry.getValue();
            // The tuple name is the child name cut before "-<version>". So when rack is requested,
            // the child rack-test-0.6.gem with version 0.6 yields the name rack-test, fails this
            // check and is removed.
            if (!nvp.name.equals(name)) {
                notExact.add(entry.getKey());
            }
        }

        // Dispose of not-interesting options.
        for (String key : notExact) {
            nameToNvp.remove(key);
        }

        // Only entries with the exact requested name remain; pick the latest version among them.
        return getLatestsByNames(nameToNvp);
    }

    /**
     * Find all with name contains latest by version.
     */
    public static List<String> findLatestVersionsWithNameContains(String repoKey, String path, String namePrefix,
            InternalRepositoryService repositoryService, PropertiesService propertiesService) {
        // This is a substring match, not a prefix match: searching for pg keeps pg-1.0.gem but
        // also jpg-tools-2.0.gem. Each distinct gem name found then yields its latest stable
        // child.
        List<String> names = getChildrenWithNamesContains(repoKey, path, namePrefix, repositoryService);
        return getLatestsByNames(repoKey, names, propertiesService);
    }


    /**
     * Reads the version properties for the given children and delegates to the map-based overload.
     * A null or empty list gives an empty result, because buildNvpMap then returns an empty map.
     */
    private static List<String> getLatestsByNames(String repoKey, List<String> childrenNames,
            PropertiesService propertiesService) {
        Map<String, NameVersionPlatformTuple> nameToNvp = buildNvpMap(
                repoKey, childrenNames, propertiesService);

        return getLatestsByNames(nameToNvp);
    }

    /**
     * Returns one child name per gem name, ordered alphabetically by gem name. A gem whose
     * versions are all pre-releases contributes nothing, so the result can be shorter than the
     * number of distinct names.
     */
    private static List<String> getLatestsByNames(Map<String, NameVersionPlatformTuple> nameToNvp) {
        //NameVersionPlatformTuple to gem deploy name
        Map<NameVersionPlatformTuple, String> nvpToName = Maps.newHashMap();
        // The reverse map turns the winning tuple back into its child file name. If two children
        // map to equal tuples, only one of their names is kept here.
        for (Map.Entry<String, NameVersionPlatformTuple> entry : nameToNvp.entrySet()) {
            nvpToName.put(entry.getValue(), entry.getKey());
        }

        // Extract all components to multimap by name in order to pick latest versions.
        HashMultimap multimap = HashMultimap.create();
        for (String name : nameToNvp.keySet()) {
            NameVersionPlatformTuple nvp = nameToNvp.get(name);
            // Tuples are grouped by gem name, not by child name, so rails-4.0.gem and
            // rails-4.1.gem fall under the single key rails.
            multimap.put(nvp.name, nvp);
        }

        List<String> keys = Lists.newArrayList(multimap.keySet());
        // Sorting the names gives the output a fixed order, since HashMultimap key order is
        // unspecified.
        Collections.sort(keys);

        // Pick latest versions
        List<String> latestNames = Lists.newArrayList();
        for (String unique : keys) {
            List<NameVersionPlatformTuple> nvps = Lists.newArrayList(multimap.get(unique));

            //Filter pre release versions out - We don't want gems like rails-1.0.0-rc1 or rails-1.0.0.beta1
            //to be in the latests index.
            nvps = Lists.newArrayList(Iterables.filter(nvps, Predicates.not(NvpComparator.isPreReleaseVersion)));

            if (!nvps.isEmpty()) {
                // After sorting with NvpComparator, the last element is the one taken as the
                // latest and mapped back to its child name.
                Collections.sort(nvps, NvpComparator.instance);
                String latestName = nvpToName.get(nvps.get(nvps.size() - 1));
                latestNames.add(latestName);
            }
        }
        return latestNames;

    }

    // Get all children of path that start with a gem name.
    public static List<String> getAllWithAnyExactNames(String repoKey, String path,
            String[] prefixes, InternalRepositoryService repositoryService) {
        // Make sure it is prefixes parts of path for easier filtering.
        List<String> transformedStrings = Lists.transform(Lists.newArrayList(prefixes),
                new Function<String, String>() {
                    @Override
                    public String apply(String gemName) {
                        return gemName + "-";
                    }
        });
        // Appending "-" to each gem name means rails matches rails-4.0.gem but not railsy-1.0.gem,
        // though rails-html-1.0.gem still matches. Lists.transform returns a lazy view, so the
        // function runs while the children are filtered.
        return getChildrenNamesWithNamePrefixes(repoKey, path, transformedStrings, repositoryService);
    }

    /**
     * Lists the direct children of the folder with no filtering.
     */
    public static List<String> getChildrenNames(String repoKey, String path, RepositoryService repositoryService) {
        RepoPath quickMarshalRepoPath = RepoPathFactory.create(repoKey, path);

        return repositoryService.getChildrenNames(quickMarshalRepoPath);

    }

    /**
     * Keeps the children that start with any of the prefixes, in the order the repository lists
     * them. The break stops at the first matching prefix, so a child is added at most once even
     * when several prefixes match.
     */
    private static List<String> getChildrenNamesWithNamePrefixes(String repoKey, String path,
                                                                List<String> prefixes,
            RepositoryService repositoryService) {
        RepoPath quickMarshalRepoPath = RepoPathFactory.create(repoKey, path);

        List<String> childrenNames = repositoryService.getChildrenNames(quickMarshalRepoPath);

        List<String> relevantChildrenNames = Lists.newArrayList();
        for (String childName : childrenNames) {
            for (String gem : prefixes) {
                if (childName.startsWith(gem)) {
                    relevantChildrenNames.add(childName);
                    break;
                }
            }
        }

        return relevantChildrenNames;
    }

    /**
     * Uses the same listing as the prefix variant but keeps children whose name contains the text
     * anywhere; an empty string keeps every child.
     */
    private static List<String> getChildrenWithNamesContains(String repoKey, String path, String contains,
            RepositoryService repositoryService) {
        RepoPath quickMarshalRepoPath = RepoPathFactory.create(repoKey, path);

        List<String> childrenNames = repositoryService.getChildrenNames(quickMarshalRepoPath);

        List<String> relevantChildrenNames = Lists.newArrayList();
        for (String childName : childrenNames) {
            if (childName.contains(contains)) {
                relevantChildrenNames.add(childName);
            }
        }

        return relevantChildrenNames;
    }

    /**
     * Returns tuples rather than a map, sorted by the tuple's natural ordering before returning. A
     * null or empty list yields an empty list.
     */
    @Nonnull
    public static List<NameVersionPlatformTuple> buildNameVersionPlatformTuples(String repoKey,
            List<String> names, PropertiesService propertiesService) {
        List<NameVersionPlatformTuple> tuples = Lists.newArrayList();

        if (CollectionUtils.isNotEmpty(names)) {
            // Besides the two property keys, a gemName pattern is passed in the request; only
            // gem.version and gem.platform are read back below.
            Map<String, Multimap<String, String>> propertiesMap = RepoHelper.getProperties(repoKey,
                    "gems",
                    names, Arrays.asList("{gemName: [^/\\.]+}", "gem.version", "gem.platform"),
                    propertiesService);

            for (String childName : names) {
                Multimap<String, String> properties = propertiesMap.get(childName);
                String version = RepoHelper.first(properties.get("gem.version"));
                // The gem name is the child name up to "-<version>". For nokogiri-1.6.0-java.gem
                // with version 1.6.0 this gives nokogiri, leaving the platform suffix out.
                String name = StringUtils.substringBefore(childName, "-" + version);
                String platform = RepoHelper.first(properties.get("gem.platform"));

                //if no properties, skip - that means that a metadata calculation
                // was still running when the find pointed into this gem.
                if (version == null) {
                    log.debug("Skipping index of {} because it seems that metadata deployment has not yet finished",
                            childName);
                    continue;
                }

                NameVersionPlatformTuple tuple = new NameVersionPlatformTuple(name, version, platform);
                tuples.add(tuple);
            }
        }

        Collections.sort(tuples);
        return tuples;
    }

    /**
     * Unlike the builders above, this looks items up by matching gem.name values in repoKey rather
     * than by child file name. It returns one tuple per matching item, in map value order and
     * unsorted.
     */
    public static List<NameVersionPlatformRequirementsTuple> buildNameVersionPlatformRequirementsTuples(
            String repoKey, List<String> gems, PropertiesService propertiesService) {

        List<NameVersionPlatformRequirementsTuple> tuples = Lists.newArrayList();

        //find properties of a set of gems by gem.name
        Map<Long, Properties> properties = propertiesService.getAllProperties(repoKey, "gem.name",
                gems);

        for (Properties property : properties.values()) {
            String name = property.getFirst("gem.name");
            String version = property.getFirst("gem.version");
            String platform = property.getFirst("gem.platform");
            String deps = null;

            Set<String> dependencies = property.get("gem.runtime.dependencies");
            if (dependencies != null) {
                // Several runtime dependency values are joined into one string, so the set {"rack
                // >= 1.0", "json"} becomes "rack >= 1.0; json" in set iteration order. A missing
                // property leaves deps null.
                deps = Joiner.on("; ").join(dependencies);
            }
            tuples.add(new NameVersionPlatformRequirementsTuple(name, version, platform, deps));
        }

        return tuples;
    }

    /**
     * Parses names the same way as buildNameVersionPlatformTuples, but keys the result by child
     * name so a chosen tuple can be mapped back to its file. Children without gem.version are left
     * out.
     */
    public static Map<String, NameVersionPlatformTuple> buildNvpMap(String repoKey,
            List<String> names, PropertiesService propertiesService) {

        Map<String, NameVersionPlatformTuple> map = Maps.newHashMap();

        if (CollectionUtils.isNotEmpty(names)) {
            Map<String, Multimap<String, String>> allProperties = RepoHelper.getProperties(repoKey,
                    "gems",
                    names, Arrays.asList("gem.version", "gem.platform"),
                    propertiesService);

            for (String childName : names) {
                Multimap<String, String> childProperties = allProperties.get(childName);
                String version = RepoHelper.first(childProperties.get("gem.version"));
                String name = StringUtils.substringBefore(childName, "-" + version);
                String platform = RepoHelper.first(childProperties.get("gem.platform"));

                if (version == null) {
                    log.debug("Skipping index of {} because it seems that metadata deployment has not yet finished",
                            childName);
                    continue;
                }

                map.put(childName, new NameVersionPlatformTuple(name, version, platform));
            }
        }

        return map;
    }
}
