// Stand-in for an OAuth2 / OpenID Connect provider (a sign-in service, GitHub-like), on 127.0.0.1: for one client (id
// and secret) and the users it is given, it hands out codes (authorize), access and ID tokens (token), the user's data
// (user) and tokens for a user name and password (authorizations, as GitHub's API for npm logins).
package org.talleto.stubs.oauth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OAuthServer implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String clientId;
    private final String clientSecret;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> emails = new ConcurrentHashMap<>();
    /**
     * Codes and access tokens handed out, to the user they stand for.
     */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public OAuthServer(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public OAuthServer user(String name, String password, String email) {
        passwords.put(name, password);
        emails.put(name, email);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/authorize") && method.equals("GET")) {
                authorize(exchange, query);
            } else if (path.equals("/token") && method.equals("POST")) {
                token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/user") && method.equals("GET")) {
                String user = tokens.get(bearer(exchange));
                if (user == null) {
                    answer(exchange, 401, Map.of("message", "Bad credentials"));
                } else {
                    answer(exchange, 200, userData(user));
                }
            } else if (path.equals("/authorizations") && method.equals("POST")) {
                authorizations(exchange);
            } else {
                answer(exchange, 404, Map.of("message", "Not Found"));
            }
        } catch (RuntimeException e) {
            answer(exchange, 500, Map.of("message", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    /**
     * The user signs in with the user and password parameters; the answer sends the browser back to redirect_uri
     * with a code and the state.
     */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Only client_id and response_type are checked here; redirect_uri is used exactly as
        // given, whereas RFC 6749 has the provider match it against the URIs registered for the
        // client.
        if (!clientId.equals(query.get("client_id")) || !"code".equals(query.get("response_type"))) {
            answer(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        String user = query.get("user");
        // The user name and password arrive as query parameters, and a refusal is a 401 JSON
        // answer. A real provider instead shows its own sign-in page and reports a denial by
        // redirecting back to redirect_uri with error=access_denied.
        if (user == null || !query.getOrDefault("password", "").equals(passwords.get(user))) {
            answer(exchange, 401, Map.of("error", "access_denied"));
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, user);
        String redirect = query.get("redirect_uri");
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * A code for an access token and an ID token (a JWT whose claims are the user's; not signed), for the client's
     * credentials in the body or in Basic authentication. A code serves once.
     */
    private void token(HttpExchange exchange, Map<String, String> body) throws IOException {
        String id = body.get("client_id");
        String secret = body.get("client_secret");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(basic.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            id = credentials[0];
            secret = credentials.length > 1 ? credentials[1] : null;
        }
        if (!clientId.equals(id) || !clientSecret.equals(secret)) {
            answer(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        // grant_type and redirect_uri in the body are ignored, and an unused code never expires.
        // RFC 6749 requires grant_type=authorization_code and the same redirect_uri as in the
        // authorization request.
        String user = body.get("code") == null ? null : codes.remove(body.get("code"));
        if (user == null) {
            answer(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        String token = newToken(user);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The ID token has alg none and an empty signature part. Its claims are only the user
        // data, without the iss, aud, exp and iat claims that OpenID Connect requires in every ID
        // token.
        String idToken = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(JSON.writeValueAsBytes(userData(user))) + ".";
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token);
        answer.put("token_type", "bearer");
        answer.put("id_token", idToken);
        answer(exchange, 200, answer);
    }

    /**
     * A token for the user of the Basic user name and password (the client's id and secret in the body).
     */
    private void authorizations(HttpExchange exchange) throws IOException {
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        Map<?, ?> body = JSON.readValue(exchange.getRequestBody(), Map.class);
        if (basic == null || !basic.startsWith("Basic ") || !clientId.equals(body.get("client_id"))
                || !clientSecret.equals(body.get("client_secret"))) {
            answer(exchange, 401, Map.of("message", "Bad credentials"));
            return;
        }
        String[] credentials = new String(Base64.getDecoder().decode(basic.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length < 2 || !credentials[1].equals(passwords.get(credentials[0]))) {
            answer(exchange, 401, Map.of("message", "Bad credentials"));
            return;
        }
        answer(exchange, 201, Map.of("token", newToken(credentials[0]), "note", String.valueOf(body.get("note"))));
    }

    private String newToken(String user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    /**
     * The user as GitHub's API (login, name, email) and as OpenID Connect claims (sub, preferred_username, email).
     */
    private Map<String, Object> userData(String user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("login", user);
        data.put("sub", user);
        data.put("preferred_username", user);
        data.put("name", user);
        data.put("email", emails.get(user));
        return data;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * For runs by hand: port, client id and secret, then users as name:password:email.
     */
    public static void main(String[] args) throws IOException {
        OAuthServer server = new OAuthServer(Integer.parseInt(args[0]), args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] user = args[i].split(":", 3);
            server.user(user[0], user[1], user.length > 2 ? user[2] : null);
        }
        System.out.println("OAuth provider stand-in on " + server.url() + "/");
    }
}
