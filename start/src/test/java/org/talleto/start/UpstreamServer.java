package org.talleto.start;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * A server on 127.0.0.1 that a remote repository of a test fetches from (a registry, a Git host): it answers the
 * bytes hosted under a request's key with 200, and counts the requests of each key.
 */
public final class UpstreamServer implements AutoCloseable {

    public final Map<String, byte[]> hosted = new ConcurrentHashMap<>();
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * @param key     the key a request is looked up by in {@link #hosted}
     * @param missing the status of a request whose key hosts nothing
     */
    public UpstreamServer(Function<HttpExchange, String> key, ToIntFunction<String> missing) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String requested = key.apply(exchange);
            hits.computeIfAbsent(requested, k -> new AtomicInteger()).incrementAndGet();
            byte[] body = hosted.get(requested);
            exchange.sendResponseHeaders(body != null ? 200 : missing.applyAsInt(requested),
                    body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * A server keyed by the request URI, path and query, that answers 404 where nothing is hosted.
     */
    public static UpstreamServer byUri() throws IOException {
        return new UpstreamServer(exchange -> exchange.getRequestURI().toString(), uri -> 404);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
