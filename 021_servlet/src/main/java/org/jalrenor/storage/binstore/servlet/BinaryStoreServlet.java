/*
 * Routes requests under the servlet path to a BinaryProviderWrapper after it checks the path
 * shape, authenticates a bearer token and checks a permission for each operation. The first path
 * segment picks the endpoint: ping (GET, no authentication), provider (HEAD, GET, PUT, DELETE
 * mapped to exists, get stream, add stream and delete) or manager, whose second segment names an
 * action. The wrapper, and through it the token client and service id, is built lazily from a
 * BinaryProviderManager held in the servlet context. That attribute must therefore exist before
 * the first ping or authentication. Each rejection is written with sendError, and handling stops
 * there.
 */
package org.jalrenor.storage.binstore.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManager;
import org.jalrenor.storage.binstore.servlet.security.BinaryStoreAccessLogger;
import org.jalrenor.storage.binstore.servlet.security.BinaryStoreAuthentication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryStoreServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(BinaryStoreServlet.class);

    private static final String ENDPOINT_PING = "ping";
    private static final String ENDPOINT_PROVIDER = "provider";
    private static final String ENDPOINT_MANAGER = "manager";

    private static final String BEARER_PREFIX = "Bearer ";
    /**
     * Shared fallback returned when no usable bearer token is presented.
     */
    private static final BinaryStoreAuthentication NO_AUTH = new BinaryStoreAuthentication();

    /**
     * Built on first authentication from the manager's access service id; it stays null if that
     * lookup fails and is retried on the next request.
     */
    private ServiceId serviceId;
    private ServletConfig config;
    /**
     * Cached by getWrapper after the first successful lookup of the manager attribute.
     */
    private BinaryProviderWrapper binaryProviderWrapper;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // config is kept so that getWrapper can reach the servlet context later, once the manager
        // attribute is expected to exist.
        super.init(config);
        this.config = config;
    }

    /**
     * Authentication is mandatory, except for the ping operation.
     * The caller should check whether the returned authentication is valid.
     * This method checks the provided credentials against Access token.
     * If authenticated, prepares the user Access token object for future use.
     */
    private BinaryStoreAuthentication authenticate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        lazyInitServiceId();
        String header = req.getHeader("Authorization");
        // Only headers that start exactly with 'Bearer ' count as token attempts, and the case and
        // the single space both matter. A token that fails validation gets 403, while a missing
        // header or another scheme gets 401 with a challenge.
        if (!StringUtils.isBlank(header) && header.startsWith(BEARER_PREFIX)) {
            BinaryStoreAuthentication auth = validateToken(header.substring(BEARER_PREFIX.length()));
            if (auth.isValid()) {
                log.debug("Authenticated for user '{}'@{}", auth.getUser(), req.getRemoteAddr());
            } else {
                log.debug("Authorization header accessed with incorrect token from {}", req.getRemoteAddr());
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid Credentials");
            }
            return auth;
        }

        log.trace("Access attempt without Authorization header from {}. Requested path was: {}", req.getRemoteAddr(), req.getPathInfo());

        // The challenge names the realm, this service's id and the scopes r, w, d and m that the
        // authorized checks use.
        resp.addHeader("WWW-Authenticate", "Bearer realm=\"jf-binary-store\",service=\"" + serviceId + "\"" + ",scope=\"r,w,d,m\"");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");

        return NO_AUTH;
    }

    private BinaryStoreAuthentication validateToken(String token) {
        BinaryStoreAuthentication auth = NO_AUTH;
        try {
            // Any exception from the access client is logged and yields NO_AUTH instead of
            // propagating.
            JwtAccessToken accessToken = getWrapper().getAccessClient().authenticate(token);
            auth = new BinaryStoreAuthentication(accessToken);
        } catch (Exception e) {
            log.error("Failed to validate token: {}", e.getMessage());
            log.debug("Token validation failure details", e);
        }
        return auth;
    }

    private BinaryProviderWrapper getWrapper() {
        if (binaryProviderWrapper == null) {
            // Throws IllegalStateException while the attribute is absent; nothing is cached on
            // failure, so a later call retries the lookup.
            BinaryProviderManager mgr = (BinaryProviderManager)config.getServletContext().getAttribute("org.jalrenor.storage.binstore.manager");
            if (mgr == null) {
                throw new IllegalStateException("Binary Provider still not initialized!");
            }

            binaryProviderWrapper = new BinaryProviderWrapper(mgr);
        }
        return binaryProviderWrapper;
    }

    private void lazyInitServiceId() {
        if (serviceId == null) {
            try {
                serviceId = new ServiceId("jf-binary-store", getWrapper().getAccessServiceId());
            } catch (Exception e) {
                log.debug("Can't init service id.", e);
            }
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // verifyRequest has already sent the error when it returns null.
        String[] splitPath = verifyRequest(req, resp);
        if (splitPath == null) return;

        String method = req.getMethod();
        // Index 0 is the empty string before the leading slash, so index 1 is the first real
        // segment; for example, '/manager/info' splits to ['', 'manager', 'info'].
        String endpoint = splitPath[1];

        // check for ping
        if (ENDPOINT_PING.equals(endpoint) && "GET".equals(method)) {
            // Ping skips authentication. A ping with any other method falls through to
            // authentication and then gets the first-path 404 below.
            getWrapper().ping(resp);
            return;
        }

        BinaryStoreAuthentication auth = authenticate(req, resp);
        // authenticate has already sent 401 or 403 when the result is not valid.
        if (!auth.isValid()) return;

        if (endpoint.equals(ENDPOINT_PROVIDER)) {
            handleProviderRequest(req, resp, method, auth);
        } else if (endpoint.equals(ENDPOINT_MANAGER)) {
            handleManagerRequest(req, resp, splitPath[2], method, auth);
        } else {
            // Unknown first segments pass verifyRequest unchanged and are rejected only here,
            // after authentication, so an unauthenticated caller sees 401 rather than 404.
            sendErrorFirstPath(resp);
        }
    }

    /**
     * Permission letters: r for HEAD and GET, w for PUT and d for DELETE; any other method gets
     * 405.
     */
    private void handleProviderRequest(HttpServletRequest req, HttpServletResponse resp, String method, BinaryStoreAuthentication auth) throws IOException {
        switch (method) {
            case "HEAD":
                if (authorized(req, resp, auth, "r", "query checksum")) {
                    getWrapper().exists(req, resp);
                }
                return;
            case "GET":
                if (authorized(req, resp, auth, "r", "get stream")) {
                    getWrapper().getStream(req, resp);
                }
                return;
            case "PUT":
                if (authorized(req, resp, auth, "w", "add stream")) {
                    getWrapper().addStream(req, resp);
                }
                return;
            case "DELETE":
                if (authorized(req, resp, auth, "d", "delete checksum")) {
                    getWrapper().delete(req, resp);
                }
                return;
            default:
                sendErrorMethodProvider(resp);
        }
    }

    private void handleManagerRequest(HttpServletRequest req, HttpServletResponse resp, String action, String method, BinaryStoreAuthentication auth) throws IOException {
        switch (method) {
            case "GET":
                // Unknown actions leave the inner switch and reach the 400 below. Each known
                // action returns whether or not it was authorized, and each needs the m
                // permission.
                switch (action) {
                    case "info":
                        if (authorized(req, resp, auth, "m", "read info")) {
                            getWrapper().info(req, resp);
                        }
                        return;
                    case "errors":
                        if (authorized(req, resp, auth, "m", "read errors")) {
                            getWrapper().errors(req, resp);
                        }
                        return;
                    case "listFiles":
                        if (authorized(req, resp, auth, "m", "List files in all child binary providers")) {
                            getWrapper().listFiles(req, resp);
                        }
                        return;
                }
                sendErrorManagerInvalidAction(resp);
                return;
            case "POST":
                switch (action) {
                    case "optimize":
                        if (authorized(req, resp, auth, "m", "optimize binary providers")) {
                            getWrapper().optimize(req, resp);
                        }
                        return;
                }
                sendErrorManagerInvalidAction(resp);
                return;
            default:
                sendErrorMethodManager(resp);
        }
    }

    private String[] verifyRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String pathInfo = req.getPathInfo();
        log.trace("Verifying request path validity for: {} originating in {}", pathInfo, req.getRemoteAddr());
        if (StringUtils.isBlank(pathInfo)) {
            sendErrorFirstPath(resp);
            return null;
        }

        // Java's split drops trailing empty strings, so a path of just '/' gives an empty array,
        // which the length check rejects.
        String[] splitPath = pathInfo.split("/");
        if (splitPath.length < 1) {
            sendErrorFirstPath(resp);
            return null;
        }

        switch (splitPath[1]) {
            case ENDPOINT_PROVIDER:
            case ENDPOINT_PING:
                // provider and ping accept exactly one segment; for example, '/provider/abc' has
                // length 3 and gets 404.
                if (splitPath.length > 2) {
                    sendErrorTooManyPath(resp);
                    return null;
                }
                break;
            case ENDPOINT_MANAGER:
                if (splitPath.length > 3) {
                    sendErrorTooManyPath(resp);
                    return null;
                }
                // manager needs exactly one action: '/manager' (length 2) gets 400 and
                // '/manager/info/x' (length 4) gets 404.
                if (splitPath.length != 3) {
                    sendErrorManagerNoAction(resp);
                    return null;
                }
                break;
        }

        return splitPath;
    }

    private boolean authorized(HttpServletRequest req, HttpServletResponse resp, BinaryStoreAuthentication auth, String permissionNeeded, String action) throws IOException {
        // A plain membership test on the token's permissions. Grants and denials both go to the
        // access log, and the boolean marks a denial.
        boolean authorized = auth.getPermissions().contains(permissionNeeded);
        if (!authorized) {
            String msg = auth.getUser() + " Not authorized to " + action + ". Needs permission :" + permissionNeeded;
            log.warn(msg);
            BinaryStoreAccessLogger.logAction(req, auth, true);
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
        } else {
            BinaryStoreAccessLogger.logAction(req, auth, false);
        }
        return authorized;
    }

    private void sendErrorFirstPath(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "First path entry should be /" + ENDPOINT_PING + " /" + ENDPOINT_PROVIDER + " or /" + ENDPOINT_MANAGER);
    }

    private void sendErrorTooManyPath(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Too many path entries in the request. Expecting only /" + ENDPOINT_PROVIDER
                + " and /" + ENDPOINT_MANAGER + "/{action}");
    }

    private void sendErrorMethodProvider(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "/" + ENDPOINT_PROVIDER + " supports only HEAD, GET, PUT, DELETE");
    }

    private void sendErrorMethodManager(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "/" + ENDPOINT_MANAGER + " supports only GET, POST");
    }

    private void sendErrorManagerNoAction(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected an action value after /" + ENDPOINT_MANAGER);
    }

    private void sendErrorManagerInvalidAction(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The action value after /" + ENDPOINT_MANAGER + " is invalid");
    }
}
