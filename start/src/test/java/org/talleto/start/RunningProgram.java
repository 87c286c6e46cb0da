package org.talleto.start;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;

/**
 * The program as the start runs it, for the tests that use it over HTTP: booted with the given settings and served
 * by {@link Main#serve} on a free port of 127.0.0.1, called with requests relative to a base path, then stopped.
 */
public final class RunningProgram implements AutoCloseable {

    private final Properties settings;
    private final Boot boot;
    private final Server server;
    private final String base;

    /**
     * @param settings the settings to boot with, their home included
     * @param basePath the path the calls are relative to, e.g. "/api/npm/"
     */
    public RunningProgram(Properties settings, String basePath) throws Exception {
        this(settings, basePath, freePort());
    }

    /**
     * @param port the port to serve on (e.g. one the settings already name)
     */
    public RunningProgram(Properties settings, String basePath, int port) throws Exception {
        this.settings = settings;
        boot = new Boot(settings);
        server = Main.serve(boot, port);
        base = "http://127.0.0.1:" + port + basePath;
    }

    /**
     * A port of 127.0.0.1 that is free now.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public Boot boot() {
        return boot;
    }

    /**
     * The URL of a path relative to the base path.
     */
    public String url(String path) {
        return base + path;
    }

    public Answer get(String path) throws IOException {
        return call("GET", path, null, null);
    }

    /**
     * @param body    sent as JSON unless a Content-Type header is given, or null for none
     * @param user    a user of the settings (basic auth with its password), "Bearer <token>", or null for anonymous
     * @param headers more request headers, each as "Name: value"
     */
    public Answer call(String method, String path, String body, String user, String... headers) throws IOException {
        return send(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), user, headers);
    }

    /**
     * As {@link #call}, with a body of bytes (JSON unless a Content-Type header is given).
     */
    public Answer send(String method, String path, byte[] body, String user, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            String password = settings.getProperty("user." + user + ".password");
            connection.setRequestProperty("Authorization", user.startsWith("Bearer ") ? user : "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
        }
        for (String header : headers) {
            int colon = header.indexOf(':');
            connection.setRequestProperty(header.substring(0, colon), header.substring(colon + 1).trim());
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
        return new Answer(status, connection.getHeaderFields(), bytes);
    }

    /**
     * Stops serving, then closes the context.
     */
    @Override
    public void close() throws Exception {
        server.stop();
        boot.getContext().close();
    }

    public static final class Answer {
        public final int status;
        public final Map<String, List<String>> headers;
        public final byte[] bytes;
        public final String text;

        Answer(int status, Map<String, List<String>> headers, byte[] bytes) {
            this.status = status;
            this.headers = headers;
            this.bytes = bytes;
            this.text = new String(bytes, StandardCharsets.UTF_8);
        }

        /**
         * The last value of a response header, or null.
         */
        public String header(String name) {
            return headers.entrySet().stream().filter(entry -> name.equalsIgnoreCase(entry.getKey()))
                    .map(entry -> entry.getValue().get(entry.getValue().size() - 1)).findFirst().orElse(null);
        }
    }
}
