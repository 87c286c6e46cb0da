// Stand-in for the server core: the name and password a client tool sends to log in.
package org.talleto.addon.oauth;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A client tool sends more than these fields (npm adds _id, type, roles, date); the others are not read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SsoLoginModel {

    private String name;
    private String password;
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
