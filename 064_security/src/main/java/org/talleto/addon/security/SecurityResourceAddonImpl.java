/*
 * Guards and forwards REST operations on security entities: create or replace, list, get, update
 * and delete. Each of these five calls assertAllowed first and, if it returns normally, hands its
 * arguments unchanged to the injected RestSecurityRequestHandler and returns that handler's
 * Response. The gate depends on the addons manager's running mode and on an AolService fetched
 * from the application context.
 */
package org.talleto.addon.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ArtifactoryRunningMode;
import org.talleto.addon.SecurityResourceAddon;
import org.talleto.aol.AolService;
import org.talleto.api.context.ContextHelper;
import org.talleto.rest.exception.MissingRestAddonException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SecurityResourceAddonImpl implements SecurityResourceAddon {
    private static final Logger log = LoggerFactory.getLogger(SecurityResourceAddonImpl.class);

    /**
     * Both collaborators are set only by the constructor; every entity operation relies on them.
     */
    private RestSecurityRequestHandler securityRequestHandler;
    private AddonsManager addonsManager;

    @Autowired
    public SecurityResourceAddonImpl(RestSecurityRequestHandler securityRequestHandler,
            AddonsManager addonsManager) {
        this.securityRequestHandler = securityRequestHandler;
        this.addonsManager = addonsManager;
    }

    @Override
    public Response createOrReplaceSecurityEntity(String entityType, String entityKey, HttpServletRequest request)
            throws IOException {
        // The check runs before delegation, so a refused call never reaches the handler or reads
        // the request.
        assertAllowed();
        return securityRequestHandler.createOrReplaceSecurityEntity(entityType, entityKey, request);
    }

    @Override
    public Response getSecurityEntities(HttpServletRequest request, String entityType)
            throws UnsupportedEncodingException {
        assertAllowed();
        return securityRequestHandler.getSecurityEntities(request, entityType);
    }

    @Override
    public Response getSecurityEntity(String entityType, String entityKey, boolean includeUsers) {
        assertAllowed();
        return securityRequestHandler.getSecurityEntity(entityType, entityKey, includeUsers);
    }

    @Override
    public Response updateSecurityEntity(String entityType, String entityKey, HttpServletRequest request)
            throws IOException {
        assertAllowed();
        return securityRequestHandler.updateSecurityEntity(entityType, entityKey, request);
    }

    @Override
    public Response deleteSecurityEntity(String entityType, String entityKey) {
        assertAllowed();
        return securityRequestHandler.deleteSecurityEntity(entityType, entityKey);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    void assertAllowed() {
        // Looked up from the context on each call rather than injected.
        AolService aolService = ContextHelper.get().beanForType(AolService.class);
        ArtifactoryRunningMode runningMode = addonsManager.getArtifactoryRunningMode();
        // All three conditions must hold to refuse: in JCR AOL mode on AOL, a dashboard user still
        // passes, and any other running mode passes regardless of the AolService results.
        if (runningMode.isJcrAol() && aolService.isAol() && !aolService.isDashboardUser()) {
            log.debug("Security REST-API endpoints are not available on JCR");
            // The exception propagates out of the calling operation, which returns no Response.
            throw new MissingRestAddonException();
        }
    }
}
