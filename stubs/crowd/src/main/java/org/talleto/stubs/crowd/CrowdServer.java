// Stand-in for an Atlassian Crowd server: the REST calls of the Crowd client stand-in (stubs/libs), on 127.0.0.1, for
// one application (name and password) and the users and groups it is given; SSO tokens are kept in memory.
package org.talleto.stubs.crowd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CrowdServer implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String application;
    private final String applicationPassword;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    /**
     * The members of each group: user names and group names.
     */
    private final Map<String, Set<String>> members = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public CrowdServer(int port, String application, String applicationPassword) throws IOException {
        this.application = application;
        this.applicationPassword = applicationPassword;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public CrowdServer user(String name, String password, String email, boolean active) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("name", name);
        user.put("emailAddress", email);
        user.put("active", active);
        users.put(name, user);
        passwords.put(name, password);
        return this;
    }

    /**
     * A group and its members (user names, or names of groups nested in it).
     */
    public CrowdServer group(String name, String description, String... memberNames) {
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("name", name);
        group.put("description", description);
        group.put("active", true);
        groups.put(name, group);
        members.put(name, new LinkedHashSet<>(List.of(memberNames)));
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (application + ":" + applicationPassword).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
                answer(exchange, 401, error("INVALID_CREDENTIALS", "Application failed to authenticate"));
                return;
            }
            String path = exchange.getRequestURI().getPath().substring("/rest".length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonNode body = readBody(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            if (path.equals("/config/cookie")) {
                Map<String, Object> cookie = new LinkedHashMap<>();
                cookie.put("name", "crowd.token_key");
                cookie.put("domain", "");
                cookie.put("secure", false);
                answer(exchange, 200, cookie);
            } else if (path.equals("/authentication") && method.equals("POST")) {
                String name = query.get("username");
                String failure = check(name, body.path("value").asText(null), true);
                answer(exchange, failure == null ? 200 : 400, failure == null ? users.get(name)
                        : error(failure, "Authentication of '" + name + "' failed: " + failure));
            } else if (path.equals("/session") && method.equals("POST")) {
                String name = body.path("username").asText();
                String failure = check(name, body.path("password").asText(null),
                        body.path("validatePassword").asBoolean(true));
                if (failure != null) {
                    answer(exchange, 400, error(failure, "Authentication of '" + name + "' failed: " + failure));
                } else {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, name);
                    answer(exchange, 201, Map.of("token", token));
                }
            } else if (path.startsWith("/session/")) {
                String token = URLDecoder.decode(path.substring("/session/".length()), StandardCharsets.UTF_8);
                if (method.equals("DELETE")) {
                    sessions.remove(token);
                    answer(exchange, 204, null);
                } else if (!sessions.containsKey(token)) {
                    answer(exchange, 404, error("INVALID_SSO_TOKEN", "Token '" + token + "' is not valid"));
                } else {
                    answer(exchange, 200, Map.of("token", token, "user", users.get(sessions.get(token))));
                }
            } else if (path.equals("/user")) {
                Map<String, Object> user = users.get(query.get("username"));
                answer(exchange, user == null ? 404 : 200, user != null ? user
                        : error("USER_NOT_FOUND", "User <" + query.get("username") + "> does not exist"));
            } else if (path.equals("/user/group/nested")) {
                String name = query.get("username");
                if (!users.containsKey(name)) {
                    answer(exchange, 404, error("USER_NOT_FOUND", "User <" + name + "> does not exist"));
                } else {
                    answer(exchange, 200, page(nestedGroups(name), query));
                }
            } else if (path.equals("/groups")) {
                answer(exchange, 200, page(new ArrayList<>(groups.keySet()), query));
            } else {
                answer(exchange, 404, error("NOT_FOUND", "No such resource: " + path));
            }
        } catch (RuntimeException e) {
            answer(exchange, 500, error("OPERATION_FAILED", String.valueOf(e)));
        }
    }

    /**
     * Why the user can't log in, or null.
     */
    private String check(String name, String password, boolean validatePassword) {
        if (!users.containsKey(name)) {
            return "USER_NOT_FOUND";
        }
        if (validatePassword && !passwords.get(name).equals(password)) {
            return "INVALID_USER_AUTHENTICATION";
        }
        return Boolean.TRUE.equals(users.get(name).get("active")) ? null : "INACTIVE_ACCOUNT";
    }

    private List<String> nestedGroups(String member) {
        Set<String> found = new LinkedHashSet<>();
        List<String> pending = new ArrayList<>(List.of(member));
        while (!pending.isEmpty()) {
            String next = pending.remove(0);
            members.forEach((group, names) -> {
                if (names.contains(next) && found.add(group)) {
                    pending.add(group);
                }
            });
        }
        return new ArrayList<>(found);
    }

    private Map<String, Object> page(List<String> groupNames, Map<String, String> query) {
        int start = Integer.parseInt(query.getOrDefault("start-index", "0"));
        int max = Integer.parseInt(query.getOrDefault("max-results", "1000"));
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = start; i < groupNames.size() && page.size() < max; i++) {
            page.add(groups.get(groupNames.get(i)));
        }
        return Map.of("groups", page);
    }

    private static Map<String, Object> error(String reason, String message) {
        return Map.of("reason", reason, "message", message);
    }

    private static JsonNode readBody(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        return bytes.length == 0 ? JSON.createObjectNode() : JSON.readTree(bytes);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * For runs by hand: port, application and password as arguments, then a properties file of users
     * (user.NAME=password,email) and groups (group.NAME=description,member,member...).
     */
    public static void main(String[] args) throws IOException {
        CrowdServer server = new CrowdServer(Integer.parseInt(args[0]), args[1], args[2]);
        Properties given = new Properties();
        try (InputStream in = new FileInputStream(args[3])) {
            given.load(in);
        }
        for (String key : given.stringPropertyNames()) {
            String[] values = given.getProperty(key).split(",");
            if (key.startsWith("user.")) {
                server.user(key.substring(5), values[0], values.length > 1 ? values[1] : null, true);
            }
        }
        for (String key : given.stringPropertyNames()) {
            String[] values = given.getProperty(key).split(",");
            if (key.startsWith("group.")) {
                server.group(key.substring(6), values[0],
                        java.util.Arrays.copyOfRange(values, 1, values.length));
            }
        }
        System.out.println("Crowd server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
