/*
 * Holds the JSON answer to an npm login request. A null id or token is left out of the output,
 * while ok, a primitive, is always written.
 */
package org.jalrenor.repomd.npm.model;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The answer to an "npm login" (adduser) request.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NpmLoginAuthentication {

    private String id;
    private boolean ok;
    private String token;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
