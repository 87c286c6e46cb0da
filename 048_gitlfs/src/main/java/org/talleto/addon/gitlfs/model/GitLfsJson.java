/*
 * Carries one Git LFS object to and from JSON. Jackson writes oid, size, error and the actions map
 * that getActions builds, leaving out empty values, and skips unknown properties when reading. The
 * link and header fields are set by callers and are ignored by Jackson, so they reach the JSON
 * only in the nested form that getActions gives them.
 */
package org.talleto.addon.gitlfs.model;

import com.google.common.collect.Maps;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One Git LFS object of a request or a response: its oid and size, and in a response the download or upload
 * action (href and headers) or the object's error.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLfsJson {

    public String oid;
    public long size;
    @JsonIgnore
    public String downloadLink;
    @JsonIgnore
    public String uploadLink;
    @JsonIgnore
    public Map<String, String> downloadHeaders = Maps.newHashMap();
    @JsonIgnore
    public Map<String, String> uploadHeaders = Maps.newHashMap();
    public GitLfsError error;

    public GitLfsJson() {
    }

    public GitLfsJson(String oid, long size) {
        this.oid = oid;
        this.size = size;
    }

    /**
     * Copies only oid and size, so the copy starts with no links, no headers and no error.
     */
    public GitLfsJson(GitLfsJson other) {
        this(other.oid, other.size);
    }

    public GitLfsError getError() {
        return error;
    }

    /**
     * Returns this, so a caller can register the error and hand back the object in one expression.
     */
    public GitLfsJson registerError(int code, String message) {
        error = new GitLfsError(code, message);
        return this;
    }

    /**
     * Built anew on each serialization from the ignored link fields, with download before upload.
     * An object with neither link gets an empty map, which the class's NON_EMPTY inclusion leaves
     * out of the JSON.
     */
    @JsonProperty("actions")
    public Map<String, Map<String, Object>> getActions() {
        Map<String, Map<String, Object>> actions = Maps.newLinkedHashMap();
        if (downloadLink != null) {
            actions.put("download", action(downloadLink, downloadHeaders));
        }
        if (uploadLink != null) {
            actions.put("upload", action(uploadLink, uploadHeaders));
        }
        return actions;
    }

    private static Map<String, Object> action(String href, Map<String, String> headers) {
        Map<String, Object> action = Maps.newLinkedHashMap();
        action.put("href", href);
        // Headers are written only when there are some, so an action can be just an href.
        if (!headers.isEmpty()) {
            action.put("header", headers);
        }
        return action;
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class GitLfsError {
        public int code;
        public String message;

        public GitLfsError() {
        }

        public GitLfsError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
