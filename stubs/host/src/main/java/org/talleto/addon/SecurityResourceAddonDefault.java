// Stand-in for the server core: its default (unlicensed) security REST add-on, which refuses every call.
package org.talleto.addon;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;
import org.talleto.rest.exception.MissingRestAddonException;

@Component
public class SecurityResourceAddonDefault implements SecurityResourceAddon {

    @Override
    public Response getSecurityEntities(HttpServletRequest request, String entityType) {
        throw new MissingRestAddonException();
    }

    @Override
    public Response getSecurityEntity(String entityType, String entityKey, boolean includeUsers) {
        throw new MissingRestAddonException();
    }

    @Override
    public Response createOrReplaceSecurityEntity(String entityType, String entityKey, HttpServletRequest request) {
        throw new MissingRestAddonException();
    }

    @Override
    public Response updateSecurityEntity(String entityType, String entityKey, HttpServletRequest request) {
        throw new MissingRestAddonException();
    }

    @Override
    public Response deleteSecurityEntity(String entityType, String entityKey) {
        throw new MissingRestAddonException();
    }
}
