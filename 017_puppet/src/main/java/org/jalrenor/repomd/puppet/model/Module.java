/*
 * Holds a module as Jackson maps it from the module JSON, skipping unknown properties.
 * ReleasesToModules builds one from a releases index: per-module values come from the latest
 * release, while downloads and dates are summed or spanned over all releases.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A module as GET /v3/modules/{slug} gives it: its latest release in full and all its releases in short.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Module {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("slug")
    private String slug;

    @JsonProperty("name")
    private String name;

    /**
     * A primitive, so an absent key stays 0. The converter sets it to the sum of every release's
     * downloads.
     */
    @JsonProperty("downloads")
    private long downloads;

    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("updated_at")
    private String updatedAt;

    @JsonProperty("deprecated_at")
    private String deprecatedAt;

    /**
     * Boxed, so an absent value stays null rather than false.
     */
    @JsonProperty("supported")
    private Boolean supported;

    @JsonProperty("endorsement")
    private String endorsement;

    @JsonProperty("module_group")
    private String moduleGroup;

    @JsonProperty("owner")
    private Owner owner;

    @JsonProperty("feedback_score")
    private int feedbackScore;

    @JsonProperty("current_release")
    private Release currentRelease;

    /**
     * Starts empty, so a freshly built module has a list to iterate. The converter replaces it
     * with the releases, latest first.
     */
    @JsonProperty("releases")
    private List<ReleaseMinor> releases = new ArrayList<>();

    @JsonProperty("homepage_url")
    private String homepageUrl;

    @JsonProperty("issues_url")
    private String issuesUrl;
}
