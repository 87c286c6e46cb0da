// Stand-in for the server core: the details of a login made in the web UI (the client's address).
package org.talleto;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class UiAuthenticationDetails implements Serializable {

    private final String remoteAddress;

    public UiAuthenticationDetails(HttpServletRequest request) {
        remoteAddress = request.getRemoteAddr();
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
