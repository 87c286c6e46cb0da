// Stand-in for Google Cloud Storage on 127.0.0.1: a service account's OAuth token, the JSON API's bucket and object calls, and signed-URL reads.
package org.talleto.stubs.gcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Keeps buckets and their objects in memory. At start it makes a service account of its own (an RSA key pair) and
 * writes its JSON credentials file, whose token_uri points here: clients sign in with it (a JWT assertion checked
 * against the account's public key), call the JSON API (/storage/v1/...) with the token they got, and read objects by
 * URLs signed with the account's key (V2 signatures, checked the same way).
 */
public final class GcsServer implements AutoCloseable {

    public static final String PROJECT = "talleto-local";
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ISS = Pattern.compile("\"iss\"\\s*:\\s*\"([^\"]+)\"");

    private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong generations = new AtomicLong();
    private final KeyPair account;
    private final String accountEmail = "binarystore@" + PROJECT + ".iam.gserviceaccount.com";
    private final HttpServer server;
    private volatile java.io.PrintStream accessLog;

    /**
     * Starts on a free port of 127.0.0.1 and writes the service account's credentials to the file.
     */
    public GcsServer(File credentialsFile) throws Exception {
        this(credentialsFile, 0);
    }

    public GcsServer(File credentialsFile, int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        account = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                error(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
                if (accessLog != null) {
                    accessLog.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " "
                            + exchange.getResponseCode());
                }
            }
        });
        server.start();
        credentialsFile.getParentFile().mkdirs();
        Files.write(credentialsFile.toPath(), credentials().getBytes(StandardCharsets.UTF_8));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Set<String> buckets() {
        return new java.util.TreeSet<>(buckets.keySet());
    }

    /**
     * The objects a bucket holds, by name (empty when there is no such bucket).
     */
    public Map<String, byte[]> objects(String bucket) {
        Map<String, byte[]> contents = new TreeMap<>();
        buckets.getOrDefault(bucket, Map.of()).forEach((name, object) -> contents.put(name, object.content));
        return contents;
    }

    /**
     * Stores an object as an upload would (the bucket is made when missing).
     */
    public void put(String bucket, String name, byte[] content) {
        buckets.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>())
                .put(name, new StoredObject(content, generations.incrementAndGet()));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String credentials() {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(account.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        return "{\n"
                + "  \"type\": \"service_account\",\n"
                + "  \"project_id\": \"" + PROJECT + "\",\n"
                + "  \"private_key_id\": \"" + UUID.randomUUID().toString().replace("-", "") + "\",\n"
                + "  \"private_key\": \"" + pem.replace("\n", "\\n") + "\",\n"
                + "  \"client_email\": \"" + accountEmail + "\",\n"
                + "  \"client_id\": \"1\",\n"
                + "  \"token_uri\": \"" + url() + "/token\"\n"
                + "}\n";
    }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/token") && method.equals("POST")) {
            token(exchange);
        } else if (path.startsWith("/storage/v1/b") || path.startsWith("/upload/storage/v1/b")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                error(exchange, 401, "Invalid Credentials");
            } else if (path.startsWith("/upload/")) {
                upload(exchange, segments(path.substring("/upload/storage/v1/b".length())), query);
            } else {
                jsonApi(exchange, method, segments(path.substring("/storage/v1/b".length())), query);
            }
        } else if (query.containsKey("Signature") && (method.equals("GET") || method.equals("HEAD"))) {
            signedRead(exchange, method, path, query);
        } else {
            error(exchange, 404, "Not Found");
        }
    }

    /**
     * The OAuth token of a signed JWT assertion (grant type jwt-bearer) made by the service account.
     */
    private void token(HttpExchange exchange) throws Exception {
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        boolean valid = jwt.length == 3 && verify("SHA256withRSA", (jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII),
                Base64.getUrlDecoder().decode(jwt[2]));
        Matcher issuer = ISS.matcher(valid ? new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8) : "");
        if (!valid || !issuer.find() || !issuer.group(1).equals(accountEmail)) {
            send(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid JWT Signature.\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
    }

    /**
     * segments: "" (the buckets), [bucket], [bucket, "o"], [bucket, "o", object].
     */
    private void jsonApi(HttpExchange exchange, String method, String[] segments, Map<String, String> query)
            throws IOException {
        if (segments.length == 0 && method.equals("GET")) {
            String prefix = query.getOrDefault("prefix", "");
            StringBuilder items = new StringBuilder();
            for (String bucket : new TreeMap<>(buckets).keySet()) {
                if (bucket.startsWith(prefix)) {
                    items.append(items.length() == 0 ? "" : ",").append(bucketJson(bucket));
                }
            }
            send(exchange, 200, "{\"kind\":\"storage#buckets\",\"items\":[" + items + "]}");
        } else if (segments.length == 0 && method.equals("POST")) {
            Matcher name = NAME.matcher(new String(body(exchange), StandardCharsets.UTF_8));
            if (!name.find()) {
                error(exchange, 400, "Required: bucket name");
            } else if (buckets.putIfAbsent(name.group(1), new ConcurrentHashMap<>()) != null) {
                error(exchange, 409, "You already own this bucket. Please select another name.");
            } else {
                send(exchange, 200, bucketJson(name.group(1)));
            }
        } else if (!buckets.containsKey(segments[0])) {
            error(exchange, 404, "The specified bucket does not exist.");
        } else if (segments.length == 1 && method.equals("GET")) {
            send(exchange, 200, bucketJson(segments[0]));
        } else if (segments.length == 2 && method.equals("GET")) {
            StringBuilder items = new StringBuilder();
            for (Map.Entry<String, StoredObject> object : new TreeMap<>(buckets.get(segments[0])).entrySet()) {
                items.append(items.length() == 0 ? "" : ",").append(objectJson(segments[0], object.getKey(), object.getValue()));
            }
            send(exchange, 200, "{\"kind\":\"storage#objects\",\"items\":[" + items + "]}");
        } else if (segments.length == 3) {
            StoredObject object = buckets.get(segments[0]).get(segments[2]);
            if (object == null) {
                error(exchange, 404, "No such object: " + segments[0] + "/" + segments[2]);
            } else if (method.equals("GET")) {
                send(exchange, 200, objectJson(segments[0], segments[2], object));
            } else if (method.equals("DELETE")) {
                buckets.get(segments[0]).remove(segments[2]);
                exchange.sendResponseHeaders(204, -1);
            } else {
                error(exchange, 405, "Method not allowed");
            }
        } else {
            error(exchange, 405, "Method not allowed");
        }
    }

    /**
     * A simple (uploadType=media) upload: the body is the object named by the name parameter.
     */
    private void upload(HttpExchange exchange, String[] segments, Map<String, String> query) throws IOException {
        if (segments.length != 2 || !buckets.containsKey(segments[0]) || !query.containsKey("name")) {
            error(exchange, 404, "The specified bucket does not exist.");
            return;
        }
        put(segments[0], query.get("name"), body(exchange));
        send(exchange, 200, objectJson(segments[0], query.get("name"), buckets.get(segments[0]).get(query.get("name"))));
    }

    /**
     * GET /bucket/object?GoogleAccessId=..&Expires=..&Signature=.. with a V2 signature of the service account.
     */
    private void signedRead(HttpExchange exchange, String method, String path, Map<String, String> query)
            throws Exception {
        String canonical = method + "\n\n\n" + query.get("Expires") + "\n" + path;
        boolean valid = accountEmail.equals(query.get("GoogleAccessId"))
                && Long.parseLong(query.get("Expires")) * 1000 > System.currentTimeMillis()
                && verify("SHA256withRSA", canonical.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(query.get("Signature")));
        String[] segments = path.substring(1).split("/", 2);
        StoredObject object = segments.length == 2
                ? buckets.getOrDefault(decode(segments[0]), Map.of()).get(decode(segments[1])) : null;
        if (!valid) {
            send(exchange, 403, "<?xml version='1.0' encoding='UTF-8'?><Error><Code>SignatureDoesNotMatch</Code></Error>");
        } else if (object == null) {
            send(exchange, 404, "<?xml version='1.0' encoding='UTF-8'?><Error><Code>NoSuchKey</Code></Error>");
        } else {
            exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : object.content.length);
            if (!method.equals("HEAD")) {
                exchange.getResponseBody().write(object.content);
            }
        }
    }

    /**
     * The request's body, unzipped when the client sent it gzip-encoded (as the Google client does its JSON).
     */
    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private boolean verify(String algorithm, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(account.getPublic());
        verifier.update(data);
        return verifier.verify(signature);
    }

    private String bucketJson(String bucket) {
        return "{\"kind\":\"storage#bucket\",\"id\":\"" + bucket + "\",\"name\":\"" + bucket + "\",\"projectNumber\":\"1\","
                + "\"location\":\"US\",\"storageClass\":\"STANDARD\",\"metageneration\":\"1\"}";
    }

    private String objectJson(String bucket, String name, StoredObject object) {
        return "{\"kind\":\"storage#object\",\"id\":\"" + bucket + "/" + name + "/" + object.generation + "\",\"bucket\":\""
                + bucket + "\",\"name\":\"" + name + "\",\"size\":\"" + object.content.length + "\",\"md5Hash\":\""
                + object.md5 + "\",\"generation\":\"" + object.generation + "\",\"metageneration\":\"1\","
                + "\"contentType\":\"application/octet-stream\",\"storageClass\":\"STANDARD\"}";
    }

    private static String[] segments(String rawPath) {
        String trimmed = rawPath.replaceAll("^/+", "");
        if (trimmed.isEmpty()) {
            return new String[0];
        }
        String[] raw = trimmed.split("/", 3);
        String[] segments = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            segments[i] = decode(raw[i]);
        }
        return segments;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> parameters = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                parameters.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "{\"error\":{\"code\":" + status + ",\"message\":\"" + message.replace("\"", "'")
                + "\",\"errors\":[{\"message\":\"" + message.replace("\"", "'") + "\",\"domain\":\"global\"}]}}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "application/xml" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class StoredObject {
        final byte[] content;
        final long generation;
        final String md5;

        StoredObject(byte[] content, long generation) {
            this.content = content;
            this.generation = generation;
            try {
                this.md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Arguments: the credentials file to write, then optionally the port. Prints "gcs http://127.0.0.1:PORT" and
     * serves until standard input ends.
     */
    public static void main(String[] args) throws Exception {
        try (GcsServer server = new GcsServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0)) {
            System.out.println("gcs " + server.url());
            System.out.flush();
            server.accessLog = System.out;
            while (System.in.read() >= 0) {
                // serves until the caller closes the pipe
            }
        }
    }
}
