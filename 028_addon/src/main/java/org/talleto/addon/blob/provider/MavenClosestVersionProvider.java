/*
 * Maven provider registered under the name "maven" that finds the stored file whose version is
 * nearest the requested one and returns its sha2. The component name is parsed as
 * groupId:artifactId and the artifact name supplies artifactId, classifier and type for a
 * file-name pattern. AQL queries run under the group/artifact path with ever shorter version
 * prefixes until a file with a matching classifier turns up, and hits are grouped by version
 * folder. The closest version is chosen by sorting with MavenVersionComparator and comparing
 * numeric major, minor and patch distances to the neighbours; the first file in that version's
 * group supplies the checksum.
 */
package org.talleto.addon.blob.provider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.maven.MavenArtifactInfo;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.maven.MavenModelUtils;
import org.talleto.maven.versioning.MavenVersionComparator;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("maven")
public class MavenClosestVersionProvider implements ClosestVersionProvider{

    private static final Logger log = LoggerFactory.getLogger(MavenClosestVersionProvider.class);
    /**
     * split takes a regex, so the dot is bracketed; a bare "." would match every character.
     */
    private static final String VERSION_SPLIT_REGEX = "[.]";
    /**
     * Per-query cap; a full page logs a warning because nearer versions may have been cut off.
     */
    private static final int RESULT_LIMIT = 1000;
    @Autowired
    private AqlService aqlService;

    @Override
    public String getClosestVersionChecksum(String componentName, String componentVersion, String artifactName) {
        log.trace("getClosestVersionChecksum for " + componentName + "-" + componentVersion + ". ArtifactName: " + artifactName);

        MavenArtifactInfo artifactGavInfo = getInfoByParsing(componentName, componentVersion);
        MavenArtifactInfo artifactNameInfo = MavenModelUtils.getInfoByMatching(artifactName);

        MultiValueMap resultsByVersion = getMatchingArtifacts(artifactGavInfo, artifactNameInfo);

        // The classifier is appended only when present, e.g. "g:a-1.2.3-sources".
        String errorMessage = "Could not find Blob Info for: " + componentName + "-" + componentVersion +
                (StringUtils.isBlank(artifactNameInfo.getClassifier()) ? "" : ("-" + artifactNameInfo.getClassifier()));
        if (resultsByVersion.size() == 0) {
            throw new NotFoundException(errorMessage);
        }
        // Copied into a mutable list because getClosestVersion adds the requested version to it
        // and sorts it.
        List<String> versions = new ArrayList<>(resultsByVersion.keySet());
        String version = getClosestVersion(artifactGavInfo.getVersion(), versions);
        log.debug("Closest version found: {}", version);
        // Several files can share one version folder; the first one in the group is taken.
        AqlItem closestResult = (AqlItem) resultsByVersion.getCollection(version).iterator().next();
        String sha2 = closestResult.getSha2();

        // A found file may still lack a sha2 value, which gives a 404 with a migration hint.
        if (StringUtils.isBlank(sha2)) {
            throw new NotFoundException(errorMessage + ". Please run sha2 migration");
        }
        log.info("Closest artifact found: version {}, checksum {}" , version, sha2);
        return sha2;
    }

    private MavenArtifactInfo getInfoByParsing(String componentName, String componentVersion) {
        // Extra segments are ignored ("g:a:jar" uses g and a); "g:" splits to one element and is
        // rejected.
        if (componentName.indexOf(':')>= 0) {
            String[] gav = componentName.split(":");
            if (gav.length >= 2 && isValidGav(gav[0]) && isValidGav(gav[1]) && isValidGav(componentVersion)) {
                MavenArtifactInfo artifactInfo = new MavenArtifactInfo();
                artifactInfo.setGroupId(gav[0]);
                artifactInfo.setArtifactId(gav[1]);
                artifactInfo.setVersion(componentVersion);
                return artifactInfo;
            }
        }
        throw new BadRequestException("Request is invalid. Component name " + componentName + " should be in the format of groupID:artifactID. No wildcards are allowed");
    }

    /**
     * Blank parts and the wildcard characters * and ? are rejected because these values are placed
     * into AQL match patterns.
     */
    private boolean isValidGav(String s) {
        //don't allow '?' and '*'
        return StringUtils.isNotBlank(s) && !s.contains("*") && !s.contains("?");
    }

    @Nonnull
    private MultiValueMap getMatchingArtifacts(MavenArtifactInfo artifactGavInfo, MavenArtifactInfo artifactNameInfo) {

        MultiValueMap resultsByVersion = new MultiValueMap();

        //path: escaped group path and artifact id
        String path = MavenModelUtils.escapeGroupPath(artifactGavInfo.getGroupId()) + "/" + artifactGavInfo.getArtifactId() + "/";

        //searches for relevant artifacts by their artifact path and artifact name
        for (String prefix : getVersionPrefixes(artifactGavInfo.getVersion())) {

            log.debug("Searching version closest to: " + prefix + "*");
            AqlEagerResult<AqlItem> results =  getArtifactsMatchingToPath(artifactNameInfo, path + prefix);

            results.getResults().stream()
                    .filter(aqlItem -> classifierMatches(aqlItem, artifactNameInfo.getClassifier()))
                    .forEach(aqlItem -> resultsByVersion.put(getVersion(aqlItem, path), aqlItem));

            if (resultsByVersion.size() != 0) {
                break;
            }
        }
        return resultsByVersion;
    }

    /**
     * given 1.1.1, will return [1.1., 1., ""]
     */
    private List<String> getVersionPrefixes(String version) {

        LinkedList<String> versionPrefixes = new LinkedList<>();
        String tmp = version;
        // For "1.2.3": "1.2." is added, then "1."; "1" has no dot so the loop stops, giving
        // ["1.2.", "1.", ""]. A version without a dot yields only [""].
        while (StringUtils.isNotBlank(tmp) && tmp.contains(".")) {
            String prefix = StringUtils.substringBeforeLast(tmp, ".");
            // A leading-dot version such as ".5" gives a blank prefix, which is skipped.
            if (StringUtils.isNotBlank(prefix)) {
                versionPrefixes.addLast(prefix + ".");
            }
            tmp = prefix;
        }
        //match anything
        versionPrefixes.addLast("");
        return versionPrefixes;
    }

    private AqlEagerResult<AqlItem> getArtifactsMatchingToPath(MavenArtifactInfo artifactNameInfo, String path) {

        AqlBase.AndClause<AqlApiItem> and = AqlApiItem.and();
        // The trailing * lets "1.2." match folders such as 1.2.0 and 1.2.10.
        and.append(AqlApiItem.path().matches(path + "*"));
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.file.signature));

        String classifier;
        if (StringUtils.isBlank(artifactNameInfo.getClassifier())) {
            classifier = "";
        } else {
            classifier = "-" + artifactNameInfo.getClassifier();
        }
        // The * spans the version, e.g. "bar*-sources.jar"; "bar*.jar" also matches classified
        // files, so classifierMatches filters again afterwards.
        and.append(AqlApiItem.name().matches(artifactNameInfo.getArtifactId() + "*" + classifier + "." + artifactNameInfo.getType()));

        AqlApiItem aql = AqlApiItem.create().filter(and);

        aql.limit(RESULT_LIMIT);

        AqlEagerResult<AqlItem> results = aqlService.executeQueryEager(aql);
        // Exactly the limit means the result may be truncated.
        if (results.getSize() == RESULT_LIMIT) {
            log.warn("Number of versions is larger than the search limit. Result may not be the closest version");
        }
        return results;
    }

    private boolean classifierMatches(AqlItem aqlItem, String classifier) {
        MavenArtifactInfo artifactInfo = MavenModelUtils.getInfoByMatching(aqlItem.getName());

        // With no requested classifier, only unclassified files are accepted.
        if (StringUtils.isBlank(classifier)) {
            return StringUtils.isBlank(artifactInfo.getClassifier());
        }
        return classifier.equals(artifactInfo.getClassifier());
    }

    private String getVersion(AqlItem aqlItem, String pathPrefix) {
        return StringUtils.substringAfter(aqlItem.getPath(), pathPrefix);
    }

    @Nonnull
    private String getClosestVersion(String componentVersion, List<String> searchResults) {
        // An exact version match is returned directly.
        if (searchResults.contains(componentVersion)) {
            return componentVersion;
        }
        // The requested version is inserted and the list sorted so its neighbours can be read; at
        // either end its single neighbour wins. E.g. [1.2.1, 1.2.7] with 1.2.5 sorts to [1.2.1,
        // 1.2.5, 1.2.7], i = 1.
        searchResults.add(componentVersion);
        searchResults.sort(new MavenVersionComparator());
        // The caller only gets here with at least one result, so after the insert the list holds
        // two or more.
        assert (searchResults.size()>=2);
        int i = searchResults.indexOf(componentVersion);
        if (i == 0 ) {
            return searchResults.get(i+1);
        }

        if (i == searchResults.size() - 1) {
            return searchResults.get(i-1);
        }
        return getClosestVersion(searchResults.get(i-1), componentVersion, searchResults.get(i+1));
    }

    @Nonnull
    private String getClosestVersion(@Nonnull String earlierVersion, @Nonnull String componentVersion, @Nonnull String laterVersion) {
        String result;
        // At most three dot parts are compared; a version with fewer parts raises
        // IndexOutOfBoundsException and the earlier version is returned.
        String[] earlierVersions = earlierVersion.split(VERSION_SPLIT_REGEX);
        String[] componentVersions = componentVersion.split(VERSION_SPLIT_REGEX);
        String[] laterVersions = laterVersion.split(VERSION_SPLIT_REGEX);
        try {
            //get major version
            result = compareVersionPart(earlierVersions[0], componentVersions[0], laterVersions[0], earlierVersion, laterVersion);

            //get minor version.
            if (result == null) {
                result = compareVersionPart(earlierVersions[1], componentVersions[1], laterVersions[1], earlierVersion, laterVersion);
            }
            //get release_version (1.2.3-alpha-1 -> 3)
            //will ignore -alpha-1
            if (result == null) {
                // Only the number before the first '-' counts, so "3-alpha-1" compares as 3. Trace
                // 1.2.1 / 1.2.5 / 1.2.7: major and minor tie, patch distances are 4 and 2, so
                // 1.2.7 wins.
                result = compareVersionPart(earlierVersions[2].split("-")[0], componentVersions[2].split("-")[0], laterVersions[2].split("-")[0], earlierVersion, laterVersion);
            }
        } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
            return earlierVersion;
        }
        // A tie on all three parts prefers the earlier version.
        return result == null ? earlierVersion : result;
    }

    private String compareVersionPart(String earlierPart, String componentPart, String laterPart, String earlierVersion, String laterVersion) {
        int earlier;
        int component;
        int later;
        try {
             earlier = Integer.valueOf(earlierPart);
             component = Integer.valueOf(componentPart);
             later = Integer.valueOf(laterPart);
        } catch (NumberFormatException numberFormatException) {
            // Any non-numeric part ends the comparison in favour of the earlier version.
            return earlierVersion;
        }

        int earlierDiff = component - earlier;
        int laterDiff = later - component;
        // The smaller distance wins, e.g. majors 1, 3, 4 give distances 2 and 1, so the later
        // version is chosen; equal distances return null so the next part decides.
        if (earlierDiff < laterDiff) {
            return earlierVersion;
        }
        if (earlierDiff > laterDiff) {
            return laterVersion;
        }
        return null;
    }
}
