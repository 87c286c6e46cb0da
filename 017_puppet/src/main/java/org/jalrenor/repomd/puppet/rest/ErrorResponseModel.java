/*
 * Serializes one message as the Forge error body. The singleton list cannot be added to after
 * construction.
 */
package org.jalrenor.repomd.puppet.rest;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The error body of the Forge API: {"errors": ["message"]}.
 */
public class ErrorResponseModel {

    @JsonProperty("errors")
    private final List<String> errors;

    public ErrorResponseModel(String message) {
        this.errors = Collections.singletonList(message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
