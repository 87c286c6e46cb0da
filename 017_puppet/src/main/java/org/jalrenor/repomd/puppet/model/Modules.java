/*
 * Wraps a page of modules for Jackson. Both fields start non-null, so a new instance is an empty
 * page, which is what ReleasesToModules returns for an index with no release.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A page of modules: {"pagination": {...}, "results": [...]}.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Modules {

    @JsonProperty("pagination")
    private Pagination pagination = new Pagination();

    @JsonProperty("results")
    private List<Module> results = new ArrayList<>();
}
