package org.talleto.addon.sso;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.oauth.OAuthLoginUrl;
import org.talleto.addon.oauth.OAuthSsoAddon;
import org.talleto.addon.rest.RestAddonImpl;
import org.talleto.addon.sso.oauth.OAuthHandlerImpl;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.security.UserGroupService;
import org.talleto.rest.resource.security.AuthDelegationHandler;
import org.talleto.rest.resource.security.UserAuthDetails;
import org.talleto.security.SingleSignOnService;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.stubs.oauth.OAuthServer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * OAuth login through a provider (the stand-in of stubs/oauth), npm login through the OAuth handler, and the OpenID
 * Connect gateway.
 */
class OAuthJobsTest {

    @TempDir
    File home;

    private OAuthServer provider;
    private RunningProgram program;
    private final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    @BeforeEach
    void start() throws Exception {
        provider = new OAuthServer(0, "talleto-client", "client-secret")
                .user("alice", "alice-pw", "alice@example.com")
                .user("bob", "bob-pw", "bob@example.com");
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // no base URL set: the program answers with the URL it is reached at
        settings.remove("urlBase");
        settings.setProperty("oauth.enableIntegration", "true");
        settings.setProperty("oauth.persistUsers", "true");
        settings.setProperty("oauth.defaultNpm", "github");
        for (String[] name : new String[][]{{"github", "github"}, {"oidc", "openId"}}) {
            String prefix = "oauth.provider." + name[0] + ".";
            settings.setProperty(prefix + "providerType", name[1]);
            settings.setProperty(prefix + "id", "talleto-client");
            settings.setProperty(prefix + "secret", "client-secret");
            settings.setProperty(prefix + "authUrl", provider.url() + "/authorize");
            settings.setProperty(prefix + "tokenUrl", provider.url() + "/token");
            settings.setProperty(prefix + "apiUrl", provider.url() + "/user");
            settings.setProperty(prefix + "basicUrl", provider.url() + "/authorizations");
        }
        program = new RunningProgram(settings, "/api/");
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
        provider.close();
    }

    private ArtifactoryApplicationContext context() {
        return program.boot().getContext();
    }

    /**
     * The login page's list of providers is behind the licence (OAuthSsoAddon.isActive): asked of the handler bean, as
     * the licensed add-on would let it, for a browser at the program; the answer is the provider's login URL and the
     * state cookie.
     */
    private String[] loginUrl(String providerName, String redirectTo, String... cookie) throws Exception {
        URI base = URI.create(program.url(""));
        Map<String, String> calls = Map.of("getScheme", "http", "getServerName", base.getHost(),
                "getContextPath", "");
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getServerPort")
                        ? base.getPort() : method.getName().equals("getParameter") && "redirectTo".equals(args[0])
                        ? redirectTo : calls.get(method.getName()));
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addCookie")) {
                        cookie[0] = ((Cookie) args[0]).getName() + "=" + ((Cookie) args[0]).getValue();
                    }
                    return null;
                });
        List<OAuthLoginUrl> urls = context().beanForType(OAuthHandlerImpl.class).getActiveProviders(request, response);
        OAuthLoginUrl url = urls.stream().filter(u -> u.getName().equals(providerName)).findFirst().orElseThrow();
        // the browser encodes the spaces of the scope
        return new String[]{url.getUrl().replace(" ", "%20"), cookie[0]};
    }

    private HttpResponse<String> browse(String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The user signs in at the provider, which sends the browser back to the program with a code; the program's answer.
     */
    private HttpResponse<String> logIn(String providerName, String user, String redirectTo) throws Exception {
        String[] login = loginUrl(providerName, redirectTo, new String[1]);
        HttpResponse<String> signedIn = browse(login[0] + "&user=" + user + "&password=" + user + "-pw");
        assertEquals(302, signedIn.statusCode(), signedIn.body());
        String back = signedIn.headers().firstValue("Location").orElseThrow();
        assertTrue(back.startsWith(program.url("oauth2/loginResponse?code=")), back);
        return browse(back, "Cookie", login[1]);
    }

    @Test
    void oauthLoginEndsInTheUsersSession() throws Exception {
        // unlicensed, the login page lists no provider
        assertFalse(context().beanForType(AddonsManager.class).addonByType(OAuthSsoAddon.class).isActive());
        assertEquals("", program.get("oauth2/loginRequest").text);

        HttpResponse<String> answer = logIn("oidc", "alice", null);
        assertEquals(303, answer.statusCode());
        assertEquals(program.url("").replace("/api/", ""), answer.headers().firstValue("Location").orElseThrow());
        List<String> cookies = answer.headers().allValues("Set-Cookie");
        String session = cookies.stream().filter(c -> c.startsWith("JSESSIONID=")).map(c -> c.split(";")[0])
                .findFirst().orElseThrow();
        // the session is the user's
        assertEquals("{\"username\":\"alice\"}",
                program.call("GET", "npm/npm-local/-/whoami", null, null, "Cookie: " + session).text);
        // the state cookie is dropped
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("oauth_state=") && c.contains("Max-Age=0")),
                cookies.toString());
        UserInfo alice = context().beanForType(UserGroupService.class).findUser("alice");
        assertEquals("oauth", alice.getRealm());
        assertEquals("alice@example.com", alice.getEmail());
        // the provider's id for the user is kept: the next login finds the same user by it
        assertEquals("alice", context().beanForType(UserGroupStoreService.class)
                .findUserByProperty("authinfo.oidc", Base64.encodeBase64String("alice".getBytes()), true).getUsername());
        assertEquals(303, logIn("oidc", "alice", null).statusCode());
    }

    @Test
    void npmLogsInThroughTheOAuthProvider() throws Exception {
        // a user known through the provider (its first login binds it)
        assertEquals(303, logIn("github", "bob", null).statusCode());
        RunningProgram.Answer login = program.call("PUT", "npm/npm-local/-/user/org.couchdb.user:bob",
                "{\"name\":\"bob\",\"password\":\"bob-pw\",\"email\":\"bob@example.com\"}", null);
        assertEquals(201, login.status, login.text);
        String token = login.text.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        assertTrue(login.text.contains("\"email\":\"bob@example.com\""), login.text);
        UserGroupStoreService store = context().beanForType(UserGroupStoreService.class);
        assertEquals("bob", store.findUserByProperty("basictoken", token, true).getUsername());
        // the npm client sends the token from then on
        assertEquals("{\"username\":\"bob\"}",
                program.call("GET", "npm/npm-local/-/whoami", null, "Bearer " + token).text);
        // logout through the handler drops the token
        assertEquals(200, program.call("DELETE", "npm/npm-local/-/user/token/" + token, null, null).status);
        assertNull(store.findUserByProperty("basictoken", token, true));
        // a wrong password at the provider: the handler's 401, then the local login refuses it too
        assertEquals(401, program.call("PUT", "npm/npm-local/-/user/org.couchdb.user:bob",
                "{\"name\":\"bob\",\"password\":\"wrong\"}", null).status);
    }

    @Test
    void openIdGatewayLogsAServiceUserIn() throws Exception {
        String returnUrl = "http://127.0.0.1:1/service/callback";
        RunningProgram.Answer info = program.call("GET", "system/gateway/openid/info/svc@node?service_url="
                + Base64.encodeBase64String(returnUrl.getBytes()), null, "admin");
        assertEquals(200, info.status, info.text);
        assertTrue(info.text.contains("\"tokenUrl\":\"" + program.url("system/gateway/openid/token") + "\""), info.text);
        String loginUrl = info.text.replaceAll(".*\"loginUrl\":\"([^\"]+)\".*", "$1");

        // the service sends its user to the gateway's login, which hands the UI a token with the state
        HttpResponse<String> toUi = browse(loginUrl + "&state=s-42");
        assertEquals(307, toUi.statusCode());
        String redirectTo = java.net.URLDecoder.decode(toUi.headers().firstValue("Location").orElseThrow()
                .replaceAll(".*redirectTo=", ""), StandardCharsets.UTF_8);
        // the user logs in (through the OAuth provider), and goes back to the service with a code and the state
        HttpResponse<String> back = logIn("oidc", "alice", redirectTo);
        assertEquals(303, back.statusCode());
        String location = back.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(returnUrl + "?code=") && location.endsWith("&state=s-42"), location);
        String code = java.net.URLDecoder.decode(location.replaceAll(".*code=([^&]+)&.*", "$1"), StandardCharsets.UTF_8);

        // the service exchanges the code for an ID token
        RunningProgram.Answer token = program.call("POST", "system/gateway/openid/token",
                "grant_type=authorization_code&code=" + URLEncoder.encode(code, StandardCharsets.UTF_8), "admin",
                "Content-Type: application/x-www-form-urlencoded");
        assertEquals(200, token.status, token.text);
        assertTrue(token.text.contains("\"token_type\":\"Bearer\"") && token.text.contains("\"id_token\":"), token.text);
        String accessToken = token.text.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");

        // user info with the gateway's token reaches its route, which is behind the licence (RestAddon): the default
        // add-on refuses (UnsupportedOperationException, a 500)
        assertEquals(500, program.call("GET", "system/gateway/openid/userinfo", null, "Bearer " + accessToken).status);
        // from just behind the check: the REST add-on's own bean hands the delegation handler
        AuthDelegationHandler handler = context().beanForType(RestAddonImpl.class).getAuthDelegationHandler(null);
        Response userInfo = handler.handleToken(context().beanForType(SingleSignOnService.class), accessToken,
                context().beanForType(AccessService.class));
        assertEquals(200, userInfo.getStatus());
        assertTrue(userInfo.getEntity().toString().contains("\"username\":\"alice\""), userInfo.getEntity().toString());
        // so is the delegated password check (auth/{service_id})
        UserAuthDetails details = new UserAuthDetails();
        details.setUserName("admin");
        details.setPassword("password");
        Response checked = handler.handleRequest(context().beanForType(SingleSignOnService.class), details);
        assertEquals(200, checked.getStatus());
        assertTrue(checked.getEntity().toString().contains("\"artifactory_admin\":\"true\""),
                checked.getEntity().toString());
        // a service without credentials gets no token
        assertEquals(401, program.call("POST", "system/gateway/openid/token", "grant_type=authorization_code&code="
                + URLEncoder.encode(code, StandardCharsets.UTF_8), null,
                "Content-Type: application/x-www-form-urlencoded").status);
    }

    @Test
    void mistakesGetTheCodesAnswers() throws Exception {
        // an unknown provider
        RunningProgram.Answer unknown = program.get("oauth2/login/nosuch/-/whoami");
        assertEquals(404, unknown.status);
        assertTrue(unknown.text.contains("OAuth2 API requested provider 'nosuch' does not exist"), unknown.text);
        // a callback whose state is not the one of the cookie
        String[] login = loginUrl("oidc", null, new String[1]);
        String back = browse(login[0] + "&user=alice&password=alice-pw").headers().firstValue("Location")
                .orElseThrow().replaceAll("state=[^&]*", "state=12345~");
        HttpResponse<String> answer = browse(back, "Cookie", login[1]);
        assertEquals(302, answer.statusCode());
        assertEquals(program.url("").replace("/api/", "") + "/webapp/app.html#/oauth_error?message=OAuth+state+mismatch",
                answer.headers().firstValue("Location").orElseThrow());
        assertNull(context().beanForType(UserGroupService.class).findUser("alice", false));
    }
}
