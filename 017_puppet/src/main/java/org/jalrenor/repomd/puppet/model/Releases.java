/*
 * Wraps a page of full releases for Jackson. Like Modules, both fields start non-null, so a new
 * instance is an empty page rather than one holding nulls.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A page of releases: {"pagination": {...}, "results": [...]}.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Releases {

    @JsonProperty("pagination")
    private Pagination pagination = new Pagination();

    @JsonProperty("results")
    private List<Release> results = new ArrayList<>();
}
