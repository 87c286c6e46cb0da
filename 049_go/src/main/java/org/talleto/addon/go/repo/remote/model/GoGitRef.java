/*
 * Binds a git reference JSON object: its ref name, its url, and a nested "object" holding the sha,
 * the type and a url of its own. Unlike the other model classes, it uses the fasterxml Jackson
 * annotations. Unknown fields are ignored.
 */
package org.talleto.addon.go.repo.remote.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include= JsonSerialize.Inclusion.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoGitRef {

    @JsonProperty("ref")
    public String ref;

    @JsonProperty("url")
    public String url;

    @JsonProperty("object")
    public RefObject refObject;

    /**
     * Jackson needs this no-argument constructor to create the object before setting its fields.
     */
    public GoGitRef(){
    }

    /**
     * Builds the nested RefObject from flat arguments. commitUrl goes into the object's url, while
     * url stays the ref's own url.
     */
    public GoGitRef(String ref, String url, String sha, String type, String commitUrl) {
        this.ref = ref;
        this.url = url;
        this.refObject = new RefObject();
        this.refObject.sha = sha;
        this.refObject.type = type;
        this.refObject.url = commitUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RefObject {

        @JsonProperty("sha")
        String sha;

        @JsonProperty("type")
        String type;

        @JsonProperty("url")
        String url;

        public String getSha() {
            return sha;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }
}
