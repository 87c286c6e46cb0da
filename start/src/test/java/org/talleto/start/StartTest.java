package org.talleto.start;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.schedule.TaskService;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The program as the README starts it: boot, serve HTTP on 127.0.0.1, run the periodic licence check, stop.
 */
class StartTest {

    @TempDir
    File home;

    @Test
    void startsAnswersHttpChecksLicencesAndStops() throws Exception {
        System.setProperty("talleto.home", home.getPath());
        Properties settings = Boot.loadSettings();
        Boot boot = new Boot(settings);
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed before serving, so the
        // port is only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Server server = Main.serve(boot, port);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            assertEquals(404, connection.getResponseCode());

            assertTrue(boot.getContext().getBean(TaskService.class).getScheduledTaskNames().contains("licenseCheck"));
            Files.writeString(new File(home, "etc/artifactory.lic").toPath(), "AAAAB3NzaC1yc2EAAAADAQAB");
            // The check returns true on this file, yet the add-ons manager still reports no
            // licence installed.
            assertTrue(boot.licenseCheck());
            assertFalse(boot.getContext().getBean(AddonsManager.class).isLicenseInstalled());
        } finally {
            server.stop();
            boot.getContext().close();
            System.clearProperty("talleto.home");
        }
        assertTrue(server.isStopped());
    }
}
