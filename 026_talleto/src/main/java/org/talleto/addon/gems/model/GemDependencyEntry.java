/*
 * Holds a gem dependency's name and version requirements; toString writes "name:requirements", the
 * same form GemArtifactInfo parses.
 */
package org.talleto.addon.gems.model;

import java.util.Arrays;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class GemDependencyEntry {

    private final String dependencyName;
    private final String dependencyVersions;

    /**
     * Splits at the first space; "rake >= 1.0, < 2.0" gives name "rake" and requirements ">= 1.0&<
     * 2.0".
     */
    public GemDependencyEntry(String dependency) {

        this.dependencyName = StringUtils.substringBefore(dependency, " ");

        String depVersions = StringUtils.substringAfter(dependency, " ");

        // Strip the leading spaces of each requirement and join the requirements with '&' instead of ','
        String alteredDepVersions = "";
        String[] versions = depVersions.split(",");

        // split can return no elements, as for text made only of commas; this guard then leaves
        // the result empty rather than shortening an empty builder.
        if (versions.length > 0) {

            StringBuilder sb = new StringBuilder();
            Arrays.stream(versions)
                    .forEach(version -> sb.append(StringUtils.stripStart(version, " "))
                            .append("&")
                    );

            // Drops the trailing '&' added after the last requirement.
            sb.setLength(sb.length() - 1);
            alteredDepVersions = sb.toString();
        }

        dependencyVersions = alteredDepVersions;
    }

    @Override
    public String toString() {
        return dependencyName + ":" + dependencyVersions;
    }
}
