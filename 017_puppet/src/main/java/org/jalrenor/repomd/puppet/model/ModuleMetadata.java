package org.jalrenor.repomd.puppet.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A module's metadata.json. The endorsement, supported flag and module group are not in the file: the indexer sets
 * them from the stored file's attributes.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ModuleMetadata {

    @JsonProperty("name")
    private String name;

    @JsonProperty("version")
    private String version;

    @JsonProperty("author")
    private String author;

    @JsonProperty("summary")
    private String summary;

    @JsonProperty("description")
    private String description;

    @JsonProperty("license")
    private String license;

    @JsonProperty("source")
    private String source;

    @JsonProperty("project_page")
    private String projectPage;

    @JsonProperty("issues_url")
    private String issuesUrl;

    @JsonProperty("tags")
    private List<String> tags;

    @JsonProperty("dependencies")
    private List<Dependency> dependencies;

    @JsonIgnore
    private String endorsement;

    @JsonIgnore
    private Boolean supported;

    @JsonIgnore
    private String moduleGroup;

    /**
     * The dependencies as "name:version_requirement" ("name" alone when no requirement is given); none gives an
     * empty list.
     */
    @JsonIgnore
    public List<String> getDependenciesAsList() {
        List<String> result = new ArrayList<>();
        if (dependencies != null) {
            for (Dependency dependency : dependencies) {
                result.add(dependency.getVersionRequirement() == null ? dependency.getName()
                        : dependency.getName() + ":" + dependency.getVersionRequirement());
            }
        }
        return result;
    }
}
