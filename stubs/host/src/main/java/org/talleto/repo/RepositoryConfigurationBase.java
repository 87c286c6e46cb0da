// Stand-in for the server core: the members every repository configuration of the REST API has (JSON: key, rclass,
// packageType ...).
package org.talleto.repo;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.talleto.descriptor.repo.RepoBaseDescriptor;

@JsonFilter("typeSpecificFilter")
public abstract class RepositoryConfigurationBase implements RepositoryConfiguration {

    @IncludeTypeSpecific
    private String key;
    @IncludeTypeSpecific
    @JsonProperty("rclass")
    private String type;
    @IncludeTypeSpecific
    private String packageType = "generic";
    @IncludeTypeSpecific
    private String description;
    @IncludeTypeSpecific
    private String notes;
    @IncludeTypeSpecific
    private String includesPattern = "**/*";
    @IncludeTypeSpecific
    private String excludesPattern = "";
    @IncludeTypeSpecific
    private String repoLayoutRef;

    protected RepositoryConfigurationBase(String type) {
        this.type = type;
    }

    protected RepositoryConfigurationBase(RepoBaseDescriptor descriptor, String type) {
        this(type);
        key = descriptor.getKey();
        packageType = descriptor.getType().getType();
        description = descriptor.getDescription();
        notes = descriptor.getNotes();
        includesPattern = descriptor.getIncludesPattern();
        excludesPattern = descriptor.getExcludesPattern();
        repoLayoutRef = descriptor.getRepoLayout() == null ? null : descriptor.getRepoLayout().getName();
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    @JsonProperty("rclass")
    @org.codehaus.jackson.annotate.JsonProperty("rclass")
    public String getType() {
        return type;
    }

    @Override
    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public String getIncludesPattern() {
        return includesPattern;
    }

    public void setIncludesPattern(String includesPattern) {
        this.includesPattern = includesPattern;
    }

    @Override
    public String getExcludesPattern() {
        return excludesPattern;
    }

    public void setExcludesPattern(String excludesPattern) {
        this.excludesPattern = excludesPattern;
    }

    @Override
    public String getRepoLayoutRef() {
        return repoLayoutRef;
    }

    public void setRepoLayoutRef(String repoLayoutRef) {
        this.repoLayoutRef = repoLayoutRef;
    }
}
