/*
 * A cookbook entry for listings. It is written to JSON with cookbook_* property names, and null
 * fields are always included. The timestamps and download count are kept out of JSON and
 * accumulate: created keeps the earliest value seen, updated keeps the latest, and downloads can
 * be summed. Identity is the name alone, while deepEquals compares the descriptive fields as well.
 */
package org.jalrenor.repomd.chef.model;

import com.google.common.base.Strings;

import java.time.Instant;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * ALWAYS writes null fields as JSON nulls instead of omitting them.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class Cookbook {
    private String name;
    private String description;
    private String maintainer;
    private String url;

    private Instant updated;
    private Instant created;
    private int numberOfDownloads;


    public Cookbook() {
    }

    public Cookbook(String name) {
        this.name = name;
    }

    public Cookbook(String name, String maintainer) {
        this.name = name;
        this.maintainer = maintainer;
    }

    public
    @JsonProperty("cookbook_name")
    String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public
    @JsonProperty("cookbook_description")
    String getDescription() {
        return description;
    }

    public
    @JsonProperty("cookbook_maintainer")
    String getMaintainer() {
        return maintainer;
    }

    public void setMaintainer(String maintainer) {
        this.maintainer = maintainer;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The URL is written under the key "cookbook".
     */
    public
    @JsonProperty("cookbook")
    String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public
    @JsonIgnore
    Instant getUpdated() {
        return updated;
    }

    /**
     * Only moves forward. With 10:00 stored, 09:00 is ignored and 11:00 replaces it. A null
     * argument is always ignored.
     */
    public void setUpdated(Instant updated) {
        if (updated != null && (this.updated == null || updated.isAfter(this.updated))) {
            this.updated = updated;
        }
    }

    public
    @JsonIgnore
    Instant getCreated() {
        return created;
    }

    /**
     * Only moves backward. With 10:00 stored, 11:00 is ignored and 09:00 replaces it.
     */
    public void setCreated(Instant created) {
        if (created != null && (this.created == null || created.isBefore(this.created))) {
            this.created = created;
        }
    }

    public
    @JsonIgnore
    int getNumberOfDownloads() {
        return numberOfDownloads;
    }

    public void setNumberOfDownloads(int numberOfDownloads) {
        this.numberOfDownloads = numberOfDownloads;
    }

    /**
     * Adds to the current count. An int sum past Integer.MAX_VALUE wraps to a negative value.
     */
    public void addToNumberOfDownloads(int numberOfDownloads) {
        setNumberOfDownloads(getNumberOfDownloads() + numberOfDownloads);
    }

    /**
     * Name-only and case-sensitive, unlike the case-insensitive keys of ChefUniverse.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Cookbook cookbook = (Cookbook) o;

        return name != null ? name.equals(cookbook.name) : cookbook.name == null;

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Returns just the name, which may be null.
        return name;
    }

    public String description() {
        return "Cookbook{" +
            "name=" + name +
            "}";
    }

    /**
     * Adds description, maintainer, created and updated to the name check. URL and download count
     * are not compared.
     */
    public boolean deepEquals(Cookbook other) {
        return
            equals(other) && (description != null ? description.equals(other.getDescription()) :
                other.description == null) && (maintainer != null ? maintainer.equals(other.getMaintainer()) :
                    other.maintainer == null) && (created != null ? created.equals(other.getCreated()) :
                        other.created == null) && (updated != null ? updated.equals(other.getUpdated()) :
                            other.updated == null);
    }

    public String print() {
        return "name='" + name + '\'' +
            ", description='" + description + '\'' +
            ", maintainer='" + maintainer + '\'' +
            ", url='" + url + '\'' +
            ", updated=" + updated +
            ", created=" + created +
            ", numberOfDownloads=" + numberOfDownloads;
    }


    public
    @JsonIgnore
    boolean isValid() {
        // Valid only when both name and maintainer are non-null and non-empty.
        return !Strings.isNullOrEmpty(name) && !Strings.isNullOrEmpty(maintainer);
    }


    /**
     * A null user matches any cookbook. Otherwise the match is exact and case-sensitive, so a null
     * maintainer never matches a given user.
     */
    public boolean isMaintainedBy(String user) {
        return user == null || user.equals(maintainer);
    }
}
