/*
 * Describes one gem version: its package name, version, dependencies, checksum and required Ruby
 * and RubyGems versions. It is built either from explicit values or by parsing one index line, and
 * toString writes back that same line format. Sorting is by package name and then by Maven version
 * order, while equality uses the name and the raw version string.
 */
package org.talleto.addon.gems.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.talleto.util.CollectionUtils;

@Getter
@EqualsAndHashCode(of = {"packageName", "version"})
public class GemArtifactInfo implements Comparable<GemArtifactInfo> {

    public static final String VERSION_DELIMITER = " ";
    public static final String CHECKSUM_DELIMITER = "|checksum:";
    public static final String RUBY_KEY = "ruby";
    public static final String RUBYGEMS_KEY = "rubygems";
    public static final String KEY_VALUE_DELIMITER = ":";
    private final String packageName;
    private final String version;
    private final DefaultArtifactVersion artifactVersion;
    // The initializer is what gives the parsing constructor a list for parseDependencies to fill;
    // the other constructor replaces it with the caller's list.
    private List<GemDependencyEntry> gemDependencyEntries = new LinkedList<>();
    private final String checksum;
    private String requiredRubyVersion;
    private String requiredRubyGemsVersion;

    public GemArtifactInfo(String packageName, String version, List<GemDependencyEntry> gemDependencyEntries, String checksum,
                           String requiredRubyVersion, String requiredRubyGemsVersion) {
        this.packageName = packageName;
        this.version = version;
        this.artifactVersion = new DefaultArtifactVersion(this.version);
        this.gemDependencyEntries = gemDependencyEntries;
        this.checksum = checksum;
        this.requiredRubyVersion = requiredRubyVersion;
        this.requiredRubyGemsVersion = requiredRubyGemsVersion;
    }

    // The line must contain a space and "|checksum:". For example, "1.2.0 rake:>=
    // 0|checksum:abc,ruby:>= 2.0" gives version "1.2.0", dependency rake at ">= 0", checksum "abc"
    // and Ruby requirement ">= 2.0".
    public GemArtifactInfo(String packageName, @Nonnull String line) {
        this.packageName = packageName;

        // line structure: '{version} [{dependency_1}:{required_version_1},...,{dependency_N}:{required_version_N}]|checksum:{gem_checksum},{ruby:{required_ruby_version}},{rubygems:{required_rubygems_version}}

        // Parse version
        this.version = StringUtils.substringBefore(line, VERSION_DELIMITER);
        this.artifactVersion = new DefaultArtifactVersion(version);

        // Parse dependencies & checksum
        String[] split = StringUtils.substringAfter(line, VERSION_DELIMITER).split("\\|checksum:");
        // With no dependencies, as in "1.0 |checksum:abc", this part is empty and nothing is
        // added.
        parseDependencies(split[0]);

        // Parse potential requirements
        split = split[1].split(",");

        // Parse checksum
        this.checksum = split[0];

        // The tokens after the checksum are scanned for ruby and rubygems keys; other keys are
        // ignored.
        parseRequiredVersions(split);
    }

    // Dependencies are comma-separated name:versions pairs, so every part needs a ':'; multiple
    // requirements inside one dependency arrive joined by '&', not commas.
    private void parseDependencies(String dependencies) {
        if (StringUtils.isNotBlank(dependencies)) {
            String[] parts = dependencies.split(",");

            Arrays.stream(parts)
                    .forEach(part -> {
                                String[] s = part.split(":");
                                gemDependencyEntries.add(new GemDependencyEntry(s[0], s[1]));
                            }
                    );
        }
    }

    private void parseRequiredVersions(String[] split) {

        // Starts at 1 because index 0 holds the checksum.
        for (int i = 1; i < split.length; i++) {
            String requiredVersion = split[i];
            String[] parts = requiredVersion.split(":");

            if (RUBY_KEY.equals(parts[0])) {
                requiredRubyVersion = parts[1];
            } else if (RUBYGEMS_KEY.equals(parts[0])) {
                requiredRubyGemsVersion = parts[1];
            }
        }
    }

    @Override
    public String toString() {

        // A gem without dependencies writes "1.0 |checksum:abc", which the parsing constructor
        // reads back with an empty dependency list.
        String info = version + VERSION_DELIMITER;

        if (!CollectionUtils.isNullOrEmpty(gemDependencyEntries)) {

            List<String> dependencies = gemDependencyEntries.stream().map(GemDependencyEntry::toString).collect(Collectors.toList());
            info += String.join(",", dependencies);
        }

        info += CHECKSUM_DELIMITER + checksum;

        // A ">= 0" requirement is left out, so after parsing the line again that field is null
        // rather than ">= 0".
        if (StringUtils.isNotBlank(requiredRubyVersion) && !requiredRubyVersion.equals(">= 0")) {
            info += "," + RUBY_KEY + KEY_VALUE_DELIMITER + requiredRubyVersion;
        }

        if (StringUtils.isNotBlank(requiredRubyGemsVersion) && !requiredRubyGemsVersion.equals(">= 0")) {
            info += "," + RUBYGEMS_KEY + KEY_VALUE_DELIMITER + requiredRubyGemsVersion;
        }

        return info;
    }

    @Override
    public int compareTo(@Nonnull GemArtifactInfo o) {
        if (this == o) {
            return 0;
        }

        int res = packageName.compareTo(o.packageName);

        if (res == 0) {
            // DefaultArtifactVersion orders by version semantics, so "1.10" sorts after "1.9",
            // unlike a plain string comparison.
            res = artifactVersion.compareTo(o.artifactVersion);
        }

        return res;
    }
}
