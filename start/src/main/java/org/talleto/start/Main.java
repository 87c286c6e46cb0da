package org.talleto.start;

import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManager;
import org.jalrenor.storage.binstore.servlet.BinaryStoreServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.webapp.servlet.AccessFilter;

/**
 * Starts the program: boots the core stand-in with the parts, then serves the parts' JAX-RS resources on
 * 127.0.0.1 until stopped.
 */
public class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        Boot boot = new Boot(Boot.loadSettings());
        Server server = serve(boot, Integer.parseInt(boot.setting("port", "TALLETO_PORT")));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
                log.info("Stopped");
            } catch (Exception e) {
                log.error("Failed to stop the HTTP server", e);
            }
        }));
        server.join();
    }

    /**
     * Jackson 1 also for the vendor JSON types that the parts' resources produce and consume (Git LFS's), named
     * exactly, so that it comes before the Jackson 2 provider that Jersey finds for any type.
     */
    @Produces("application/vnd.git-lfs+json")
    @Consumes("application/vnd.git-lfs+json")
    public static class VendorJsonProvider extends JacksonJsonProvider {
    }

    /**
     * Binds the program's context and home to the request's thread, as the core does for each request.
     */
    static class ContextBinding implements javax.servlet.Filter {

        private final Boot boot;

        ContextBinding(Boot boot) {
            this.boot = boot;
        }

        @Override
        public void doFilter(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response,
                javax.servlet.FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
            org.talleto.api.context.ArtifactoryContextThreadBinder.bind(boot.getContext());
            org.talleto.common.ArtifactoryHome.bindThread(boot.getContext().getArtifactoryHome());
            try {
                chain.doFilter(request, response);
            } finally {
                org.talleto.api.context.ArtifactoryContextThreadBinder.unbind();
                org.talleto.common.ArtifactoryHome.unbind();
            }
        }
    }

    /**
     * Serves the resources of the context (the beans annotated with @Path), so their injected fields are filled.
     */
    public static Server serve(Boot boot, int port) throws Exception {
        // JSON is written with Jackson 1, the mapper the parts' models are annotated for
        ResourceConfig resources = new ResourceConfig().register(JacksonJsonProvider.class)
                .register(VendorJsonProvider.class);
        // multipart forms (PyPI uploads, NuGet pushes)
        resources.register(org.glassfish.jersey.media.multipart.MultiPartFeature.class);
        Map<String, Object> beans = boot.getContext().getBeansWithAnnotation(Path.class);
        beans.values().forEach(resources::register);
        beans.values().forEach(bean -> log.info("REST resource served: {}", bean.getClass().getName()));
        boot.getContext().getBeansWithAnnotation(javax.ws.rs.ext.Provider.class).values().forEach(resources::register);
        Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
        // with HTTP sessions, where the core keeps a request's authentication (SessionUtils)
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // each request runs with this program's context and home (another may run in the same process)
        handler.addFilter(new org.eclipse.jetty.servlet.FilterHolder(new ContextBinding(boot)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        // each request runs as the user of its Authorization header (anonymous without one)
        handler.addFilter(AccessFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // the core serves the formats' REST routes under /api (e.g. /api/npm/{repoKey}/...); also at the root
        ServletHolder jersey = new ServletHolder(new ServletContainer(resources));
        handler.getServletHandler().addServlet(jersey);
        org.eclipse.jetty.servlet.ServletMapping mapping = new org.eclipse.jetty.servlet.ServletMapping();
        mapping.setServletName(jersey.getName());
        mapping.setPathSpecs(new String[]{"/api/*", "/*"});
        handler.getServletHandler().addServletMapping(mapping);
        String binaryStorePath = boot.setting("binarystore.servlet.path", "TALLETO_BINARYSTORE_SERVLET_PATH");
        if (binaryStorePath != null && !binaryStorePath.isBlank()) {
            // the binary-store server over this instance's chain, in a servlet context of its own: the servlet checks
            // its bearer tokens itself
            ServletContextHandler binaryStore = new ServletContextHandler();
            binaryStore.setContextPath(binaryStorePath);
            binaryStore.setAttribute("org.jalrenor.storage.binstore.manager",
                    boot.getContext().getBean(BinaryProviderManager.class));
            binaryStore.addServlet(BinaryStoreServlet.class, "/*");
            server.setHandler(new ContextHandlerCollection(binaryStore, handler));
            log.info("Binary store served at http://127.0.0.1:{}{}/", port, binaryStorePath);
        } else {
            server.setHandler(handler);
        }
        server.start();
        log.info("Listening on http://127.0.0.1:{}/", port);
        return server;
    }
}
