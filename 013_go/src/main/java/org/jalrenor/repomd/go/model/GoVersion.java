/*
 * Version record exchanged as JSON with capitalized keys Name, Short, Version and Time; unknown
 * incoming keys are ignored and every field is written even when null.
 */
package org.jalrenor.repomd.go.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.PackageMetadata;
import org.jalrenor.repomd.go.utils.GoUtils;

@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoVersion implements PackageMetadata {

    @JsonProperty("Name")
    public String name;
    @JsonProperty("Short")
    public String shortName;
    @JsonProperty("Version")
    public String version;
    @JsonProperty("Time")
    public String time;

    public GoVersion() {
    }

    /**
     * Uses the single name as name, short name and version alike.
     */
    public GoVersion(String name, String time) {
        this.name = name;
        this.shortName = name;
        this.version = name;
        this.time = time;
    }

    /**
     * Here the short name is derived from name through GoUtils.shortenSha, while version is kept
     * separate.
     */
    public GoVersion(String name, String version, String time) {
        this.name = name;
        this.shortName = GoUtils.shortenSha(name);
        this.version = version;
        this.time = time;
    }

    @JsonSetter("Short")
    public void setShort(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public String toString() {
        // Prints name and time separated by a space; shortName and version are left out.
        return name + " " + time;
    }
}
