/*
 * Static helpers for a Go module repository, sharing no mutable state besides the logger. Module
 * paths move between the '!'-escaped form (encodeName) and mixed case (normalizeName), and the
 * normalized form feeds storage paths (buildUploadPath) and the go.name, package.lowercase and
 * go.version property maps. Module names come from go.mod text through extractInfoFromModFile, and
 * arbitrary properties come from matrix parameters in the raw request URI. Version text read by
 * getPackageVersions can be filtered by parseVersionsString, while getLatestVersion ranks
 * GoVersion entries by tier and then by semantic version.
 */
package org.jalrenor.repomd.go.utils;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.go.model.GoFileType;
import org.jalrenor.repomd.go.model.GoMetadata;
import org.jalrenor.repomd.go.model.GoVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoUtils {

    private static final String MODULE = "module";
    private static final String REQUIRE = "require";

    public static final String PROP_NAME = "go.name";
    public static final String PROP_VERSION = "go.version";
    public static final String PROP_LOWERCASE_NAME = "package.lowercase";

    public static final String GO_VERSION_LIST = ".versionList";
    static final String MATRIX_PARAM_SEPARATOR = ";";
    public static final String GO_VERSION_PATH_PREFIX = "/@v/";

    public static final String GO_VERSION_LATEST_PREFIX = "@latest";

    /**
     * Accepts vX.Y.Z followed optionally by one hyphen suffix containing no further hyphen, or by
     * +incompatible; for example v1.2.3-rc.1 matches, but v0.0.0-123-abc does not.
     */
    public static final String GO_LIST_VALID_VERSION_REGEX = "^v\\d+\\.\\d+\\.\\d+((-[^-]+)|(\\+incompatible))?$";
    /**
     * Despite its name, this matches plain releases as well as +incompatible ones;
     * getFinalCandidatesForLatest tests the release pattern first, so only +incompatible names
     * reach this tier.
     */
    public static final String GO_VALID_VERSION_PRE_RELEASE_REGEX = "^v\\d+\\.\\d+\\.\\d+(\\+incompatible)?$";
    public static final String GO_VALID_VERSION_RELEASE_REGEX = "^v\\d+\\.\\d+\\.\\d+$";
    /**
     * Checks only the vX.Y.Z prefix; anything may follow it.
     */
    public static final String GO_LATEST_VALID_VERSION_REGEX = "^v\\d+\\.\\d+\\.\\d+.*";

    private static final Logger log = LoggerFactory.getLogger(GoUtils.class);


    public static boolean isGoFile(String fileName) {
        return fileName.endsWith(GoFileType.ZIP.extension);
    }

    /**
     * Generates a newline separated list of package versions for the 'list' API
     */
    @NonNull
    public static String processVersionsMap(List<GoVersion> versions) {
        // Null and empty lists both give an empty string; otherwise the result is one
        // GoVersion.toString() per line with no trailing newline.
        if (versions == null || versions.isEmpty()) return "";

        return Joiner.on("\n").
                join(versions.stream().
                        map(GoVersion::toString).
                        collect(Collectors.toList()));
    }

    /**
     * packageName is null when the mod file has no matching module line, and the dependency list
     * is always empty.
     */
    public static GoMetadata extractInfoFromModFile(String modFile, String version) {
        String packageName = getProjectNameFromMod(modFile);
        List<String> dependencies = getProjectDependencies(modFile);
        return new GoMetadata(packageName, version, dependencies);
    }

    public static String getFormattedDate(long lastModified) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads; lastModified is epoch milliseconds, rendered in UTC to whole seconds
        // with a literal Z.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(lastModified));
    }

    public static Map<String, String> generateSearchPropertyMap(String projectPath, String version) {
        String normalizeProjectName = normalizeName(projectPath);

        // Returns a mutable HashMap so that generateArtifactPropertiesMap can add to it; only the
        // path is normalized, and the version is stored unchanged.
        Map<String, String> searchProperties = Maps.newHashMap();
        // Following code applies proper formatting to project path and version number when searching
        searchProperties.put(GoUtils.PROP_NAME, normalizeProjectName);
        searchProperties.put(GoUtils.PROP_VERSION, version);

        return searchProperties;
    }

    public static Map<String, String> generateArtifactPropertiesMap(String projectPath, String version) {
        Map<String, String> properties = generateSearchPropertyMap(projectPath, version);
        // Lowercases the already normalized name, so "github.com/!foo" is stored as go.name
        // "github.com/Foo" and package.lowercase "github.com/foo".
        properties.put(PROP_LOWERCASE_NAME, properties.get(PROP_NAME).toLowerCase());
        return properties;
    }

    public static SetMultimap<String, String> generatePropertiesMap(String projectPath, String version) {

        // LinkedHashMultimap keeps the insertion order of name, lowercase name and version; the
        // keys match those of generateArtifactPropertiesMap, but the result is a multimap.
        SetMultimap<String, String> searchProperties = LinkedHashMultimap.create();
        String normalizeProjectName = normalizeName(projectPath);

        // Following code applies proper formatting to project path and version number when searching
        searchProperties.put(GoUtils.PROP_NAME, normalizeProjectName);
        searchProperties.put(GoUtils.PROP_LOWERCASE_NAME, normalizeProjectName.toLowerCase());
        searchProperties.put(GoUtils.PROP_VERSION, version);

        return searchProperties;
    }

    public static String shortenSha(String name) {
        //test if name is sha1 and short it to 12 chars.
        if (name.matches("[0-9a-fA-F]+") && name.length() == 40) {
            return name.substring(0, 12);
        }
        return name;
    }

    public static String getNormalizedName(String gitProvider, String projectName) {
        // With no projectName, gitProvider itself is normalized; otherwise gitProvider is kept
        // verbatim and only projectName is unescaped, so ("github.com", "!foo/bar") gives
        // "github.com/Foo/bar".
        return Strings.isNullOrEmpty(projectName)
                ? normalizeName(gitProvider)
                : gitProvider + "/" + normalizeName(projectName);
    }

    public static String buildUploadPath(String gitProvider, String projectName, String version, String fileExtension) {
        return buildUploadPath(getNormalizedName(gitProvider, projectName), version, fileExtension);
    }

    public static String buildUploadPath(String normalizedProjectName, String version, String fileExtension) {
        // The version is unescaped as well; for example ("github.com/Foo", "v1.0.0", ".mod") gives
        // "github.com/Foo/@v/v1.0.0.mod".
        return normalizedProjectName + GO_VERSION_PATH_PREFIX + normalizeName(version) + fileExtension;
    }

    private static List<String> getProjectDependencies(String modFile) {
        // Dependencies are not extracted from the mod file
        return Lists.newArrayList();
    }

    private static String getProjectNameFromMod(String modFile) {
        List<String> modFileLines = getLines(modFile);

        // Any line containing "module" is inspected, but the exact first-token check rejects lines
        // such as "// module docs". Quotes are stripped first, so module "github.com/!foo" and
        // module github.com/!foo both give "github.com/Foo". An indented line splits into an empty
        // first token and is skipped. The first match wins, and null is returned when nothing
        // matches.
        for (String line : modFileLines) {
            if (line.contains(MODULE)) {
                line = line.replaceAll("\"", "");
                String[] lineParts = line.split("\\s+");
                if (lineParts.length >= 2 && lineParts[0].equals(MODULE)) {
                    return normalizeName(lineParts[1]);
                }
            }
        }

        return null;
    }

    /**
     * Normalizes Go Project names
     *
     * @param element Go Project name
     * @return Normalized Go Project name
     */
    @Nonnull
    public static String normalizeName(String element) {
        // Reverses encodeName: each '!' upper-cases the following character, so
        // "github.com/!azure/!s!d!k" becomes "github.com/Azure/SDK".
        log.trace("Normalizing Go project name: {}", element);

        if (StringUtils.isEmpty(element)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean toUpper = false;
        for (int i = 0; i < element.length(); i++) {
            char c = element.charAt(i);

            // A '!' only marks the next character and is never copied. Two in a row throw
            // IllegalArgumentException, and a trailing '!' is dropped because no character follows
            // it.
            if ('!' == c) {
                if (toUpper) {
                    throw new IllegalArgumentException("Invalid project name, contains more than at least two '!' in a row, "
                            + element);
                }
                toUpper = true;
            } else {
                if (toUpper) {
                    toUpper = false;
                    c = Character.toUpperCase(c);
                }

                sb.append(c);
            }
        }

        String normalizedName = sb.toString();
        log.trace("Go project normalized name: {}", normalizedName);
        return normalizedName;
    }

    /**
     * Encodes Go Project names
     *
     * @param element Go Project name
     * @return Encoded Go Project name
     */
    @Nonnull
    public static String encodeName(String element) {
        log.trace("Encoding Go project name: {}", element);

        if (StringUtils.isEmpty(element)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < element.length(); i++) {
            char c = element.charAt(i);

            // Every alphabetic character that equals its own uppercase becomes '!' plus its
            // lowercase, so "github.com/Azure" becomes "github.com/!azure"; other characters are
            // copied unchanged.
            if (c == Character.toUpperCase(c) && Character.isAlphabetic(c)) {
                sb.append("!");
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }

        String encodedName = sb.toString();
        log.trace("Go project encoded name: {}", encodedName);
        return encodedName;
    }

    // We support arbitrary path matrix params
    public static SetMultimap<String, String> getMatrixParamProperties(String requestURI) {
        SetMultimap<String, String> propMap = LinkedHashMultimap.create();

        // A ';' at index 0 is ignored, because the start must be greater than 0. The substring
        // keeps the leading ';', and each round reads the text between the current ';' and the
        // next one.
        int matrixParamStart = requestURI.indexOf(MATRIX_PARAM_SEPARATOR);
        if (matrixParamStart > 0) {
            // There are matrix params on the request URI
            String matrixParamsSubstring = requestURI.substring(matrixParamStart);
            matrixParamStart = 0;
            do {
                int matrixParamEnd = matrixParamsSubstring.indexOf(MATRIX_PARAM_SEPARATOR, matrixParamStart + 1);
                if (matrixParamEnd < 0) {
                    matrixParamEnd = matrixParamsSubstring.length();
                }

                String param = matrixParamsSubstring.substring(matrixParamStart + 1, matrixParamEnd);
                int equals = param.indexOf('=');
                // Only an '=' after the first character splits a key from its value. The value is
                // URL-decoded as UTF-8 and kept raw if that encoding is unsupported. For example
                // "/p;a=x%20y;flag;;" gives a→"x y" and flag→"", while the empty segments after
                // ';;' are skipped.
                if (equals > 0) {
                    String key = param.substring(0, equals);

                    String value = param.substring(equals + 1);
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        log.warn("Encoding not supported: {}. Using original value", e.getMessage());
                    }

                    propMap.put(key, value);
                } else if (param.length() > 0) {
                    propMap.put(param, "");
                }

                // The loop stops once the end reaches the substring length, and searching from
                // start+1 guarantees progress on each round.
                matrixParamStart = matrixParamEnd;
            }
            while (matrixParamStart > 0 && matrixParamStart < matrixParamsSubstring.length());
        }

        return propMap;
    }

    private static List<String> getLines(String modFile) {
        // A run of CR/LF characters counts as one separator, so blank lines never appear in the
        // result.
        String[] modLines = modFile.split("[\\r\\n]+");
        return Arrays.stream(modLines).collect(Collectors.toList());
    }

    /**
     * Processes the response from the repo backend
     * into a newline separated string of Go package versions
     */
    public static String getPackageVersions(Response response) {
        String packageVersions = null;
        // Only 200 responses that carry an entity are read; any other status, a null response, or
        // an entity of another type returns null.
        if (responseNotEmpty(response)) {
            Object entity = response.getEntity();

            if (entity instanceof String) {
                packageVersions = (String) response.getEntity();
            } else if (entity instanceof StreamingOutput) {
                // A StreamingOutput is written into memory and decoded with the platform default
                // charset; on IOException the method logs and falls through to return null.
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    ((StreamingOutput) entity).write(output);
                    return new String(output.toByteArray());
                } catch (IOException e) {
                    log.error("Unable to read package versions: {}", e.getMessage());
                    log.debug("Unable to read package versions", e);
                }
            } else if (entity instanceof GoVersion) {
                // For a single GoVersion entity, only its version field is returned.
                return ((GoVersion) entity).version;
            }

        } else {
            log.debug("Response from repo is empty, skipping merge");
        }

        return packageVersions;
    }

    public static boolean responseNotEmpty(Response response) {
        // The status must be exactly 200, so for example a 204 or 206 response counts as empty.
        return response != null && response.getEntity() != null &&
                response.getStatus() == Response.Status.OK.getStatusCode();
    }

    @Nullable
    public static Version getLatestVersion(List<GoVersion> versions) {
        // An empty list gives null; otherwise the candidates are first narrowed to a single tier
        // by getFinalCandidatesForLatest.
        if (versions.isEmpty()) {
            return null;
        }

        List<GoVersion> finalCandidates = getFinalCandidatesForLatest(versions);
        try {
            // Each name becomes the text between the leading 'v' and the first space, so "v1.4.0
            // <timestamp>" becomes "1.4.0". That text is parsed as semver, and the maximum under
            // compareWithBuildsTo wins; if any one name fails to parse, the whole call returns
            // null.
            return finalCandidates.
                    stream().
                    map(version -> trimVersion(version, false)).
                    map(Version::valueOf).
                    max(Version::compareWithBuildsTo).
                    orElse(null);
        } catch (Exception e) {
            log.warn("unable to retrieve latest version because of the following: {}", e.getMessage());
            log.debug("", e);
            return null;
        }
    }

    @NotNull
    private static String trimVersion(GoVersion version, boolean includePrefix) {
        String versionName = version.name;
        int spaceIndex = versionName.indexOf(' ');
        // When includePrefix is false, index 0 is assumed to be the 'v' and is skipped. Text after
        // the first space is dropped, and a name with no space is used to its end.
        int startFromIndex = includePrefix ? 0 : 1;
        return spaceIndex > 0 ? versionName.substring(startFromIndex, spaceIndex) : versionName.substring(startFromIndex);
    }

    private static List<GoVersion> getFinalCandidatesForLatest(List<GoVersion> versionCandidates) {
        List<GoVersion> releases = Lists.newArrayList();
        List<GoVersion> preReleases = Lists.newArrayList();
        List<GoVersion> pseudoReleases = Lists.newArrayList();

        // Tiers, highest first: plain vX.Y.Z, then +incompatible, then everything else, including
        // hyphen pre-releases and pseudo-versions. Only the highest non-empty tier is returned, so
        // {v1.0.0, v2.0.0+incompatible, v3.0.0-beta} yields [v1.0.0] even though v3 is newer.
        versionCandidates.forEach(version -> {
            String versionTrimmed = trimVersion(version, true);
            if (versionTrimmed.matches(GO_VALID_VERSION_RELEASE_REGEX)) { //is release (v1.0.0)
                releases.add(version);
            } else if (versionTrimmed.matches(GO_VALID_VERSION_PRE_RELEASE_REGEX)) { //is pre-release (v2.0.0+incompatible)
                preReleases.add(version);
            } else {
                pseudoReleases.add(version);
            }
        });

        if (!releases.isEmpty()) {
            return releases;
        }

        if (!preReleases.isEmpty()) {
            return preReleases;
        }

        return pseudoReleases;
    }

    public static boolean isVersionValidRelease(boolean supportLatest, String version) {
        // When latest support is off, every version is accepted, even null.
        if (!supportLatest) {
            return true;
        }

        if (Strings.isNullOrEmpty(version)) {
            return false;
        }

        // Every ".zip" occurrence is removed, so "v1.2.3.zip" is checked as "v1.2.3".
        version = version.replace(".zip", "");

        return version.matches(GO_LIST_VALID_VERSION_REGEX);
    }

    @Nullable
    public static Map<String, String> parseVersionsString(String versionCandidates) {
        // Returns null rather than an empty map for null or empty input, so callers must check for
        // null.
        if (Strings.isNullOrEmpty(versionCandidates)) {
            return null;
        }

        // Each line must be "version" or "version timestamp" separated by a single space; lines
        // with more tokens are dropped. A blank line gives an empty version, which
        // isVersionValidForLatest rejects.
        String[] lines = versionCandidates.split("\\r?\\n");
        // The TreeMap orders versions by plain string comparison, so v1.10.0 sorts before v1.9.0;
        // putIfAbsent keeps the first timestamp seen for a repeated version.
        TreeMap<String, String> metadata = Maps.newTreeMap();

        Arrays.
                stream(lines).
                map(line -> line.split(" ")).
                filter(array -> array.length == 2 || array.length == 1).
                forEach(pair -> {
                    String version = pair[0];
                    String timestamp = pair.length == 2 ? pair[1] : "";

                    if (!isVersionValidForLatest(version)) {
                        return;
                    }

                    log.debug("Adding version {} with timestamp {}", version, timestamp);
                    metadata.putIfAbsent(version, timestamp);
                });

        return metadata;
    }

    private static boolean isVersionValidForLatest(String version) {
        if (Strings.isNullOrEmpty(version)) {
            return false;
        }

        try {
            return version.matches(GO_LATEST_VALID_VERSION_REGEX);
        } catch (Exception e) {
            return false;
        }
    }
}
