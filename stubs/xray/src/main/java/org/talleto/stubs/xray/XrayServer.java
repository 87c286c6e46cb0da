// Stand-in for the maker's scanning server (Xray), on 127.0.0.1: answers the scanning-server client's calls from what it is told (the index events it received, the supported types, the flags, policies and watches set on it).
package org.talleto.stubs.xray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The scanning server as its client calls it (/api/v1/...), for one user. It keeps the index events it receives:
 * an artifact is indexed by its last "created"/"copied"/"moved" event (repoKey and path) until a "deleted" one, a
 * build by an event with a build name and number, a release bundle by one with a bundle name and version. What it
 * answers about an artifact comes from the flags the caller sets on it ({@link #flag}: a severity and a reason; a
 * flagged artifact is blocked until it is unblocked), the policies of its repository ({@link #policy}; a repository
 * that blocks unscanned artifacts blocks those not indexed) and the watches created over the API. The same settings
 * can be made over HTTP under /stub/ (see {@link #stub}) when the server runs on its own ({@link #main}).
 */
public class XrayServer implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String user;
    private final String password;
    private volatile String version;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<JsonNode> events = new CopyOnWriteArrayList<>();
    /** Indexed artifacts ("repo/path") to the time of their index event. */
    private final Map<String, Long> indexed = new ConcurrentHashMap<>();
    private final Set<String> builds = ConcurrentHashMap.newKeySet();
    private final Set<String> releaseBundles = ConcurrentHashMap.newKeySet();
    private final Map<String, Flag> flags = new ConcurrentHashMap<>();
    private final Map<String, Flag> buildFlags = new ConcurrentHashMap<>();
    private final Map<String, boolean[]> policies = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> watches = new ConcurrentHashMap<>();
    private final Map<String, List<String>> supportedTypes = new ConcurrentHashMap<>();

    /**
     * @param port    the port on 127.0.0.1 (0 for a free one)
     * @param version the version it reports (e.g. "3.40.0")
     */
    public XrayServer(int port, String user, String password, String version) throws IOException {
        this.user = user;
        this.password = password;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Runs on its own: port, user, password and version as arguments; settings are made under /stub/.
     */
    public static void main(String[] args) throws IOException {
        XrayServer server = new XrayServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Scanning server stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Supports the repository type (e.g. "npm") for files of these extensions; an entry starting with "=" is a whole
     * file name (e.g. "=package.json").
     */
    public XrayServer supportType(String type, String... extensions) {
        supportedTypes.put(type, List.of(extensions));
        return this;
    }

    /**
     * Flags the artifact ("repo/path"): a violation of the severity (Low, Medium, High, Critical) for the reason; it
     * is blocked until unblocked.
     */
    public XrayServer flag(String repoPath, String severity, String reason) {
        flags.put(trimSlashes(repoPath), new Flag(severity, reason));
        return this;
    }

    public XrayServer flagBuild(String name, String number, String severity, String reason) {
        buildFlags.put(name + "/" + number, new Flag(severity, reason));
        return this;
    }

    /**
     * The repository's policy: whether flagged artifacts are blocked, and whether artifacts not indexed are.
     */
    public XrayServer policy(String repoKey, boolean blockDownload, boolean blockUnscanned) {
        policies.put(repoKey, new boolean[]{blockDownload, blockUnscanned});
        return this;
    }

    public XrayServer version(String version) {
        this.version = version;
        return this;
    }

    /**
     * Forgets the tokens it gave: the next call with one of them is refused (401).
     */
    public void expireTokens() {
        tokens.clear();
    }

    /**
     * The index events received, in order, as their JSON.
     */
    public List<JsonNode> events() {
        return new ArrayList<>(events);
    }

    /**
     * The watches created, by name ("artifactoryId_repoKey").
     */
    public Map<String, JsonNode> watches() {
        return new LinkedHashMap<>(watches);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonNode json = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
            if (path.startsWith("/stub/")) {
                stub(exchange, method, path.substring("/stub/".length()), json);
            } else if (path.equals("/api/v1/system/version") && method.equals("GET")) {
                // xray_revision is a fixed text here, whereas the scanning server reports the
                // revision of its build.
                answer(exchange, 200, Map.of("xray_version", version, "xray_revision", "stand-in"));
            } else if (path.equals("/api/v1/auth/token") && method.equals("POST")) {
                if (user.equals(text(json, "name")) && password.equals(text(json, "password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    answer(exchange, 200, Map.of("token", token));
                } else {
                    error(exchange, 401, "Bad credentials");
                }
            } else if (!path.startsWith("/api/v1/")) {
                error(exchange, 404, "Not found: " + path);
            } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "Unauthorized");
            } else {
                api(exchange, method, path.substring("/api/v1/".length()), json);
            }
        } catch (Exception e) {
            error(exchange, 500, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String authorization) {
        if (authorization == null) {
            return false;
        }
        if (authorization.startsWith("Bearer ")) {
            return tokens.contains(authorization.substring("Bearer ".length()).trim());
        }
        if (authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8);
            return credentials.equals(user + ":" + password);
        }
        return false;
    }

    private void api(HttpExchange exchange, String method, String path, JsonNode json) throws IOException {
        String key = "POST".equals(method) ? path : method + " " + path;
        if (key.equals("GET supportedTechnologies")) {
            ArrayNode types = JSON.createArrayNode();
            supportedTypes.forEach((type, extensions) -> {
                ArrayNode packages = types.addObject().put("type", type).putArray("extensions");
                extensions.forEach(extension -> packages.addObject()
                        .put("extension", extension.startsWith("=") ? extension.substring(1) : extension)
                        .put("file", extension.startsWith("=")));
            });
            answer(exchange, 200, Map.of("supported_package_types", types));
        } else if (key.equals("index")) {
            // The event is only recorded and no scan runs, so an artifact counts as scanned the
            // moment its event arrives. The scanning server instead indexes and scans
            // asynchronously after receiving the event.
            index(json);
            answer(exchange, 200, Map.of("info", "Index event received"));
        } else if (key.equals("artifactBlockedStatus")) {
            answer(exchange, 200, blockStatus(json));
        } else if (key.equals("unblockArtifact")) {
            Flag flag = flags.get(repoPath(text(json, "repo"), text(json, "path")));
            if (flag == null) {
                error(exchange, 404, "No violation found for " + repoPath(text(json, "repo"), text(json, "path")));
            } else {
                flag.ignored = true;
                answer(exchange, 200, Map.of("info", "Artifact unblocked"));
            }
        } else if (key.equals("artifactDetails")) {
            String repoPath = repoPath(text(json, "repo"), text(json, "path"));
            Long time = indexed.get(repoPath);
            ObjectNode details = JSON.createObjectNode().put("status", time == null ? "Not indexed" : "Scanned")
                    .put("status_last_updated", time).put("artifact_processed", time != null)
                    .put("details_url", url() + "/ui/artifact/" + repoPath);
            details.set("download_status", blockStatus(json));
            answer(exchange, 200, details);
        } else if (key.equals("artifactViolations")) {
            answer(exchange, 200, Map.of("versions", summaries(json)));
        } else if (key.equals("scanBuild")) {
            scanBuild(exchange, text(json, "buildName"), text(json, "buildNumber"));
        } else if (key.equals("audit/npm")) {
            answer(exchange, 200, npmAudit(json));
        } else if (key.equals("releaseBundleStatus")) {
            boolean known = releaseBundles.contains(text(json, "releaseBundleName") + "/"
                    + text(json, "releaseBundleVersion"));
            answer(exchange, 200, Map.of("status", known ? "ALLOWED" : "NOT_FOUND"));
        } else if (key.equals("GET repositoriesPolicies")) {
            answer(exchange, 200, Map.of("repo_policy_settings", policies(query(exchange).get("artifactoryId"))));
        } else if (key.equals("blockDownloadSetup") || key.startsWith("PUT blockDownloadSetup/")) {
            watches.put(text(json, "artifactoryId") + "_" + text(json, "repoKey"), json);
            answer(exchange, 201, json);
        } else if (key.startsWith("GET watches/")) {
            JsonNode watch = watches.get(key.substring("GET watches/".length()));
            if (watch == null) {
                error(exchange, 404, "Watch not found");
            } else {
                answer(exchange, 200, watch);
            }
        } else if (key.startsWith("DELETE watches/")) {
            if (watches.remove(key.substring("DELETE watches/".length())) == null) {
                error(exchange, 404, "Watch not found");
            } else {
                answer(exchange, 200, Map.of("info", "Watch deleted"));
            }
        } else {
            error(exchange, 404, "Not found: " + key);
        }
    }

    /**
     * Settings over HTTP: POST flag {repoPath, severity, reason}, POST flagBuild {name, number, severity, reason},
     * POST policy {repoKey, blockDownload, blockUnscanned}, POST supportType {type, extensions: [...]},
     * POST version {version}, POST expireTokens; GET events, GET watches.
     */
    private void stub(HttpExchange exchange, String method, String path, JsonNode json) throws IOException {
        switch (method + " " + path) {
            case "POST flag":
                flag(text(json, "repoPath"), text(json, "severity"), text(json, "reason"));
                break;
            case "POST flagBuild":
                flagBuild(text(json, "name"), text(json, "number"), text(json, "severity"), text(json, "reason"));
                break;
            case "POST policy":
                policy(text(json, "repoKey"), json.path("blockDownload").asBoolean(),
                        json.path("blockUnscanned").asBoolean());
                break;
            case "POST supportType":
                List<String> extensions = new ArrayList<>();
                json.path("extensions").forEach(extension -> extensions.add(extension.asText()));
                supportType(text(json, "type"), extensions.toArray(new String[0]));
                break;
            case "POST version":
                version(text(json, "version"));
                break;
            case "POST expireTokens":
                expireTokens();
                break;
            case "GET events":
                answer(exchange, 200, events());
                return;
            case "GET watches":
                answer(exchange, 200, watches());
                return;
            default:
                error(exchange, 404, "Not found: " + path);
                return;
        }
        answer(exchange, 200, Map.of("info", "done"));
    }

    private void index(JsonNode event) {
        events.add(event);
        String type = text(event, "eventType", "event_type");
        String buildName = text(event, "buildName", "build_name");
        String bundleName = text(event, "releaseBundleName", "release_bundle_name");
        if (buildName != null) {
            builds.add(buildName + "/" + text(event, "buildNumber", "build_number"));
        } else if (bundleName != null) {
            releaseBundles.add(bundleName + "/" + text(event, "releaseBundleVersion", "release_bundle_version"));
        } else {
            String repoPath = repoPath(text(event, "repoKey", "repo_key"), text(event, "path"));
            if ("deleted".equals(type)) {
                indexed.remove(repoPath);
            } else {
                indexed.put(repoPath, event.path("eventTime").asLong(System.currentTimeMillis()));
            }
        }
    }

    /**
     * Blocked when flagged (and not unblocked) in a repository whose policy, if any, blocks downloads; a folder when
     * something under it is; else when not indexed in a repository whose policy blocks unscanned artifacts.
     */
    private ObjectNode blockStatus(JsonNode request) {
        String repo = text(request, "repo");
        String repoPath = repoPath(repo, text(request, "path"));
        boolean[] policy = policies.get(repo);
        ObjectNode status = JSON.createObjectNode().put("blocked", false);
        if (policy == null || policy[0]) {
            for (Map.Entry<String, Flag> flag : flags.entrySet()) {
                boolean matches = request.path("is_folder").asBoolean()
                        ? flag.getKey().startsWith(repoPath + "/") : flag.getKey().equals(repoPath);
                if (matches && !flag.getValue().ignored) {
                    return status.put("blocked", true).put("block_reason", flag.getValue().reason);
                }
            }
        }
        if (policy != null && policy[1] && !request.path("is_folder").asBoolean() && !indexed.containsKey(repoPath)) {
            return status.put("blocked", true).put("block_reason", "Artifact not yet scanned");
        }
        return status;
    }

    private List<ObjectNode> summaries(JsonNode request) {
        List<ObjectNode> versions = new ArrayList<>();
        for (JsonNode version : request.path("versions")) {
            Map<String, Integer> violations = new LinkedHashMap<>();
            boolean scanned = false;
            for (JsonNode path : version.path("repo_paths")) {
                String repoPath = trimSlashes(path.asText());
                scanned |= indexed.containsKey(repoPath);
                Flag flag = flags.get(repoPath);
                if (flag != null && !flag.ignored) {
                    violations.merge(flag.severity, 1, Integer::sum);
                }
            }
            ObjectNode summary = JSON.createObjectNode().put("version", version.path("version").asText())
                    .put("status", !scanned ? "Not indexed" : violations.isEmpty() ? "No violations" : "Violations found")
                    .put("details_url", url() + "/ui/component/" + version.path("sha256").asText());
            summary.set("violations", JSON.valueToTree(violations));
            versions.add(summary);
        }
        return versions;
    }

    private void scanBuild(HttpExchange exchange, String name, String number) throws IOException {
        if (!builds.contains(name + "/" + number)) {
            error(exchange, 404, "Build " + name + " number " + number + " is not indexed");
            return;
        }
        Flag flag = buildFlags.get(name + "/" + number);
        ObjectNode result = JSON.createObjectNode();
        // A build gets at most one alert carrying one issue, taken from its flag, and the licenses
        // array is left empty. The scanning server instead reports each issue and license it finds
        // in the build's components.
        int alerts = flag == null || flag.ignored ? 0 : 1;
        result.putObject("summary").put("total_alerts", alerts).put("fail_build", alerts > 0)
                .put("message", "Build " + name + " number " + number + " was scanned by Xray. " + alerts
                        + " alert(s) were generated")
                .put("more_details_url", url() + "/ui/builds/" + name + "/" + number);
        ArrayNode list = result.putArray("alerts");
        if (alerts > 0) {
            list.addObject().put("top_severity", flag.severity).putArray("issues").addObject()
                    .put("severity", flag.severity).put("summary", flag.reason);
        }
        result.putArray("licenses");
        answer(exchange, 200, result);
    }

    /**
     * An npm audit report (npm's format) over the request's dependency tree: an advisory for each dependency whose
     * tarball (name/-/name-version.tgz) is flagged in some repository, added to the report to enhance if given.
     */
    private JsonNode npmAudit(JsonNode request) {
        ObjectNode report = request.path("report_to_enhance").isObject()
                ? ((ObjectNode) request.get("report_to_enhance")).deepCopy() : JSON.createObjectNode();
        ObjectNode advisories = report.has("advisories") ? (ObjectNode) report.get("advisories") : report.putObject("advisories");
        if (!report.has("actions")) {
            report.putArray("actions");
        }
        if (!report.has("muted")) {
            report.putArray("muted");
        }
        ObjectNode metadata = report.has("metadata") ? (ObjectNode) report.get("metadata") : report.putObject("metadata");
        ObjectNode counts = metadata.has("vulnerabilities") ? (ObjectNode) metadata.get("vulnerabilities")
                : metadata.putObject("vulnerabilities");
        for (String severity : List.of("info", "low", "moderate", "high", "critical")) {
            if (!counts.has(severity)) {
                counts.put(severity, 0);
            }
        }
        int[] dependencies = {0};
        audit(request.path("audit_request").path("dependencies"), "", advisories, counts, dependencies);
        metadata.put("dependencies", dependencies[0]).put("totalDependencies", dependencies[0]);
        return report;
    }

    private void audit(JsonNode tree, String parents, ObjectNode advisories, ObjectNode counts, int[] dependencies) {
        for (Iterator<Map.Entry<String, JsonNode>> it = tree.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> dependency = it.next();
            String name = dependency.getKey();
            String version = dependency.getValue().path("version").asText();
            String path = parents.isEmpty() ? name : parents + ">" + name;
            dependencies[0]++;
            String tarball = name + "/-/" + name.substring(name.lastIndexOf('/') + 1) + "-" + version + ".tgz";
            flags.forEach((repoPath, flag) -> {
                if (repoPath.endsWith("/" + tarball) && !flag.ignored) {
                    // The advisory id is derived from the hash of name@version rather than taken
                    // from an advisory database as in npm's reports. As a result, flagged tarballs
                    // of one name and version in several repositories share a single advisory, and
                    // its title is the reason of whichever flag is met first.
                    String id = String.valueOf(Math.abs((name + "@" + version).hashCode()));
                    String severity = flag.severity.equalsIgnoreCase("Medium") ? "moderate" : flag.severity.toLowerCase();
                    if (!advisories.has(id)) {
                        advisories.putObject(id).put("id", Long.parseLong(id)).put("module_name", name)
                                .put("severity", severity).put("title", flag.reason).put("vulnerable_versions", version)
                                .put("url", url() + "/ui/component/npm/" + name + "/" + version).putArray("findings")
                                .addObject().put("version", version).putArray("paths");
                        // Counts rise once per advisory. Further paths to the same name@version
                        // are added to the existing finding without changing the counts.
                        counts.put(severity, counts.path(severity).asInt() + 1);
                    }
                    ((ArrayNode) advisories.get(id).get("findings").get(0).get("paths")).add(path);
                }
            });
            audit(dependency.getValue().path("dependencies"), path, advisories, counts, dependencies);
        }
    }

    private Map<String, Map<String, Boolean>> policies(String artifactoryId) {
        Map<String, Map<String, Boolean>> settings = new LinkedHashMap<>();
        policies.forEach((repo, policy) -> settings.put(repo,
                Map.of("block_download_enabled", policy[0], "block_unscanned_download_enabled", policy[1])));
        watches.forEach((name, watch) -> {
            if (name.startsWith(artifactoryId + "_") && text(watch, "severity") != null
                    && !text(watch, "severity").isEmpty()) {
                String repo = text(watch, "repoKey");
                boolean[] policy = policies.get(repo);
                settings.put(repo, Map.of("block_download_enabled", true,
                        "block_unscanned_download_enabled", policy != null && policy[1]));
            }
        });
        return settings;
    }

    private static String repoPath(String repo, String path) {
        return trimSlashes(repo + "/" + trimSlashes(path));
    }

    private static String trimSlashes(String path) {
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    /**
     * The first of the fields that the JSON has (a camel-case name and its snake-case form), or null.
     */
    private static String text(JsonNode json, String... names) {
        for (String name : names) {
            if (json.hasNonNull(name)) {
                return json.get(name).asText();
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        answer(exchange, status, Map.of("error", message));
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Flag {
        final String severity;
        final String reason;
        volatile boolean ignored;

        Flag(String severity, String reason) {
            this.severity = severity;
            this.reason = reason;
        }
    }
}
