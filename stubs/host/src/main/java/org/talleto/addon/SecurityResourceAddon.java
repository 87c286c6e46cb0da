// Stand-in for the server core: the add-on behind the security REST API (users, groups, permission targets).
package org.talleto.addon;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface SecurityResourceAddon extends Addon {

    Response getSecurityEntities(HttpServletRequest request, String entityType) throws UnsupportedEncodingException;

    Response getSecurityEntity(String entityType, String entityKey, boolean includeUsers);

    Response createOrReplaceSecurityEntity(String entityType, String entityKey, HttpServletRequest request)
            throws IOException;

    Response updateSecurityEntity(String entityType, String entityKey, HttpServletRequest request) throws IOException;

    Response deleteSecurityEntity(String entityType, String entityKey);
}
