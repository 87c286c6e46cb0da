/*
 * Converts gem metadata between its REST form and other representations. It rewrites gem_uri
 * values to point under a request URI. It builds a GemInfoForRest by reading a compressed gemspec
 * from the repository's quick/Marshal.4.8 folder and running it through a GemspecInfoExtractor. It
 * keeps only the newest version of each gem name from a list, and it parses single items or lists
 * from XML, YAML or JSON text. YAML lists arrive as plain maps and are copied field by field into
 * GemInfoForRest objects.
 */
package org.talleto.addon.gems.helpers;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.index.merge.MetadataTransformHelper;
import org.talleto.addon.gems.index.merge.NvpComparator;
import org.talleto.addon.gems.model.ArtifactoryGemspecArtifact;
import org.talleto.addon.gems.model.GemInfoForRest;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.GemInfoJsonHelper;
import org.talleto.rest.GemInfoXmlProvider;
import org.talleto.rest.GemInfoYamlProvider;
import org.codehaus.jackson.type.TypeReference;
import org.codehaus.mojo.versions.ordering.NumericVersionComparator;
import org.jalrenor.metadata.extractor.GemspecInfoExtractor;
import org.jalrenor.metadata.extractor.model.GemDependenciesInfo;
import org.jalrenor.metadata.extractor.model.GemDependencyInfo;
import org.jalrenor.metadata.extractor.model.GemInfo;

public abstract class GemInfoForRestHelper {
    public static NameVersionPlatformTuple gemInfoToNvpTuple(GemInfoForRest gemInfo) {
        return new NameVersionPlatformTuple(gemInfo.getName(), gemInfo.getVersion(), gemInfo.getPlatform());
    }

    public static void changeGemUri(GemInfoForRest gemInfoForRest, String requestUri) {
        NameVersionPlatformTuple nvpTuple = gemInfoToNvpTuple(gemInfoForRest);
        // For a deploy name D built by MetadataTransformHelper from name, version and platform,
        // the new URI is requestUri/gems/D.gem.
        String newGemUri = Joiner.on("/").join(requestUri, "gems", MetadataTransformHelper.nvpToGemDeployName(nvpTuple) + "." + "gem");
        gemInfoForRest.setGem_uri(newGemUri);
    }

    /**
     * Rewrites each item in place; nothing is returned.
     */
    public static void changeGemUri(List<GemInfoForRest> gemInfoForRests, String requestUri) {
        for (GemInfoForRest gemInfoForRest : gemInfoForRests) {
            changeGemUri(gemInfoForRest, requestUri);
        }
    }

    public static GemInfoForRest buildGemInfoForRest(String repoKey, String repoRequestUri, String latestVersionName,
            GemspecInfoExtractor gemInfoExtractor, InternalRepositoryService repositoryService) throws Exception {
        // The .gem suffix is replaced, so rails-4.0.0.gem becomes rails-4.0.0.gemspec.rz. If the
        // name has no ".gem", substringBefore returns the whole name and ".gemspec.rz" is simply
        // appended.
        String latestGemspec = StringUtils.substringBefore(latestVersionName, "." + "gem") + "." +
                "gemspec.rz";

        InputStream inputStream = RepoHelper.getResourceStream(repoKey, "quick/Marshal.4.8/" + latestGemspec,
                repositoryService);

        ArtifactoryGemspecArtifact gemspecArtifact = new ArtifactoryGemspecArtifact(inputStream);
        GemInfo gemInfo = gemInfoExtractor.extract(gemspecArtifact);
        // gem_uri keeps the original latestVersionName, including its .gem suffix, under
        // repoRequestUri/gems/.
        String gemUri = repoRequestUri + "/" + "gems" + "/" + latestVersionName;
        return GemInfoForRest.from(gemInfo, gemUri);
    }

    /**
     * Keeps one item per gem name, the one with the highest version by NvpComparator's numeric
     * version comparator, in the order the items appear in the input.
     */
    public static List<GemInfoForRest> findLatestVersion(List<GemInfoForRest> gemInfoForRestList) {
        List<GemInfoForRest> latestResults = Lists.newArrayList();
        HashMultimap multimap = HashMultimap.create();
        for (GemInfoForRest gemInfoForRest : gemInfoForRestList) {
            multimap.put(gemInfoForRest.getName(), gemInfoForRest.getVersion());
        }

        Set<String> latestNameVersions = Sets.newHashSet();
        NumericVersionComparator versionComparator = NvpComparator.versionComparator;
        for (String name : (Set<String>) multimap.keySet()) {
            List<String> versions = Lists.newArrayList((Set<String>) multimap.get(name));
            Collections.sort(versions, versionComparator);
            // The winner key is name-version, so rails with versions 4.0.0 and 4.1.0 gives
            // rails-4.1.0.
            latestNameVersions.add(name + "-" + versions.get(versions.size() - 1));
        }
        for (GemInfoForRest gemInfoForRest : gemInfoForRestList) {
            NameVersionPlatformTuple nvpTuple = GemInfoForRestHelper.gemInfoToNvpTuple(gemInfoForRest);
            String key = MetadataTransformHelper.nvpToGemDeployName(nvpTuple);
            // Items are matched by their deploy name. Removing the key after a hit means only the
            // first matching item is returned, even when the input holds duplicates.
            if (latestNameVersions.contains(key)) {
                latestResults.add(gemInfoForRest);
                latestNameVersions.remove(key);
            }
        }
        return latestResults;
    }

    /**
     * Any format other than xml or yaml, json included, is parsed as JSON. A null format makes the
     * String switch throw NullPointerException.
     */
    public static GemInfoForRest read(String source, String format) throws IOException {
        switch (format) {
            case "xml":
                // XStream fills the fresh GemInfoForRest passed in as the root object.
                return (GemInfoForRest) GemInfoXmlProvider.xStream.fromXML(source, new GemInfoForRest());
            case "yaml":
                return GemInfoYamlProvider.buildYaml().loadAs(source, GemInfoForRest.class);
            case "json":
            default:
                return GemInfoJsonHelper.json.readValue(source, GemInfoForRest.class);
        }
    }

    public static List<GemInfoForRest> readAsList(String source, String format) throws IOException {
        switch (format) {
            case "xml":
                return (List<GemInfoForRest>) GemInfoXmlProvider.xStream.fromXML(source);
            case "yaml":
                // The YAML parser yields a list of untyped maps here, so each map is converted by
                // hand.
                return buildGemInfoForRestList(GemInfoYamlProvider.buildYaml().loadAs(source, List.class));
            case "json":
            default:
                // The anonymous TypeReference subclass keeps the generic element type, so Jackson
                // builds GemInfoForRest elements instead of maps.
                return GemInfoJsonHelper.json.readValue(source, new TypeReference<List<GemInfoForRest>>() {
                });
        }
    }

    private static List<GemInfoForRest> buildGemInfoForRestList(List<Map> list) {
        List<GemInfoForRest> result = Lists.newArrayList();
        for (Map map : list) {
            result.add(buildGemInfoForRest(map));
        }
        return result;
    }

    /**
     * Copies the known keys, and absent keys become null fields. Dependencies always start as two
     * empty lists, so development and runtime are non-null even when the map has no dependencies
     * entry.
     */
    private static GemInfoForRest buildGemInfoForRest(Map gemInfo) {
        GemInfoForRest gemInfoForRest = new GemInfoForRest();
        gemInfoForRest.setName((String) gemInfo.get("name"));
        gemInfoForRest.setVersion((String) gemInfo.get("version"));
        gemInfoForRest.setPlatform((String) gemInfo.get("platform"));
        gemInfoForRest.setAuthors((String) gemInfo.get("authors"));
        gemInfoForRest.setInfo((String) gemInfo.get("info"));
        gemInfoForRest.setGem_uri((String) gemInfo.get("gem_uri"));
        gemInfoForRest.setHomepage_uri((String) gemInfo.get("homepage_uri"));

        GemDependenciesInfo gemDependenciesInfo = new GemDependenciesInfo();

        List<GemDependencyInfo> developmentDependencies = new ArrayList();
        List<GemDependencyInfo> runtimeDependencies = new ArrayList();
        gemDependenciesInfo.setDevelopment(developmentDependencies);
        gemDependenciesInfo.setRuntime(runtimeDependencies);
        gemInfoForRest.setDependencies(gemDependenciesInfo);
        Map dependencies = (Map) gemInfo.get("dependencies");
        if (dependencies != null && !dependencies.isEmpty()) {
            buildDependencies(developmentDependencies, (List) dependencies.get("development"));
            buildDependencies(runtimeDependencies, (List) dependencies.get("runtime"));
        }
        return gemInfoForRest;
    }

    /**
     * Adds one GemDependencyInfo per map, carrying its name and requirements; a null list adds
     * nothing. It is used for both the development and the runtime list.
     */
    private static void buildDependencies(List<GemDependencyInfo> developmentDependencies, List<Map> development) {
        if (development != null) {
            for (Map map : development) {
                GemDependencyInfo dependencyInfo = new GemDependencyInfo();
                dependencyInfo.setName((String) map.get("name"));
                dependencyInfo.setRequirements((String) map.get("requirements"));
                developmentDependencies.add(dependencyInfo);
            }
        }
    }
}
