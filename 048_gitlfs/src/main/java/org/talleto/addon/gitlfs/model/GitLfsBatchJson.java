/*
 * Jackson-mapped body for Git LFS batch requests and responses, holding the object list and the
 * operation name.
 */
package org.talleto.addon.gitlfs.model;

import com.google.common.collect.Lists;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Impl of the request or response objects for GIT LFS batch requests
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLfsBatchJson {

    /**
     * Starts as an empty list so a default-constructed instance has no null list; NON_EMPTY
     * inclusion drops an empty list or null operation from output.
     */
    private List<GitLfsJson> objects = Lists.newArrayList();
    private String operation;

    public GitLfsBatchJson() {
    }

    public GitLfsBatchJson(List<GitLfsJson> objects) {
        // Keeps the given list reference as is, so later changes to it show up here.
        this.objects = objects;
    }

    public List<GitLfsJson> getObjects() {
        return objects;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }
}
