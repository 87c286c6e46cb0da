package org.talleto.addon.build.artifacts;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.build.api.release.BuildArtifactsMapping;
import org.talleto.fs.FileInfo;

/**
 * Maps build artifacts to the paths they take in a download: each mapping's input is a regular expression over
 * "repoKey/path", its output the path to write, where $1, $2... stand for the input's groups (no output keeps the
 * artifact's path). With no mappings every artifact keeps its path; with some, only the artifacts that one of them
 * matches are kept, by the first that does.
 */
public abstract class BuildArtifactsMappingsResolver {

    private static final Pattern GROUP = Pattern.compile("\\$(\\d+)");

    public static Map<FileInfo, String> resolve(Set<FileInfo> fileInfos, List<BuildArtifactsMapping> mappings) {
        Map<FileInfo, String> result = new LinkedHashMap<>();
        for (FileInfo fileInfo : fileInfos) {
            if (mappings == null || mappings.isEmpty()) {
                result.put(fileInfo, fileInfo.getRelPath());
                continue;
            }
            for (BuildArtifactsMapping mapping : mappings) {
                String output = outputPath(fileInfo, mapping);
                if (output != null) {
                    result.put(fileInfo, output);
                    break;
                }
            }
        }
        return result;
    }

    public static Map<FileInfo, String> resolve(Set<FileInfo> fileInfos, BuildArtifactsMapping mapping) {
        return resolve(fileInfos, mapping == null ? null : Collections.singletonList(mapping));
    }

    public static Set<FileInfo> getMatchedBuildArtifacts(Set<FileInfo> fileInfos, BuildArtifactsMapping mapping) {
        Set<FileInfo> matched = new LinkedHashSet<>();
        for (FileInfo fileInfo : fileInfos) {
            if (matcher(fileInfo, mapping).matches()) {
                matched.add(fileInfo);
            }
        }
        return matched;
    }

    private static Matcher matcher(FileInfo fileInfo, BuildArtifactsMapping mapping) {
        return Pattern.compile(mapping.getInput()).matcher(fileInfo.getRepoKey() + "/" + fileInfo.getRelPath());
    }

    /**
     * The output path of the artifact by that mapping; null when the mapping's input does not match it.
     */
    private static String outputPath(FileInfo fileInfo, BuildArtifactsMapping mapping) {
        Matcher matcher = matcher(fileInfo, mapping);
        if (!matcher.matches()) {
            return null;
        }
        if (StringUtils.isBlank(mapping.getOutput())) {
            return fileInfo.getRelPath();
        }
        Matcher groups = GROUP.matcher(mapping.getOutput());
        StringBuffer output = new StringBuffer();
        while (groups.find()) {
            int group = Integer.parseInt(groups.group(1));
            String value = group <= matcher.groupCount() && matcher.group(group) != null ? matcher.group(group) : "";
            groups.appendReplacement(output, Matcher.quoteReplacement(value));
        }
        groups.appendTail(output);
        return output.toString();
    }
}
