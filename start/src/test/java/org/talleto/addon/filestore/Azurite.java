package org.talleto.addon.filestore;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Azurite, the Azure Storage emulator that the npm registry serves, running its Blob service on 127.0.0.1 for a
 * storage account of its own (a name and a fresh key); installed with npm into target/azurite on first use.
 */
final class Azurite implements AutoCloseable {

    static final String VERSION = "3.37.0";

    final String account = "talleto";
    final String key;
    private final int port;
    private final Process process;

    Azurite(File workDir) throws Exception {
        byte[] secret = new byte[64];
        new SecureRandom().nextBytes(secret);
        key = Base64.getEncoder().encodeToString(secret);
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("node", install().getPath(), "--blobHost", "127.0.0.1",
                "--blobPort", String.valueOf(port), "--location", workDir.getPath(),
                "--disableTelemetry", "--silent", "--loose", "--skipApiVersionCheck");
        builder.environment().put("AZURITE_ACCOUNTS", account + ":" + key);
        builder.redirectErrorStream(true).redirectOutput(new File(workDir, "azurite.log"));
        process = builder.start();
        long end = System.currentTimeMillis() + 20_000;
        while (!listening()) {
            assertTrue(process.isAlive(), "azurite stopped, see " + new File(workDir, "azurite.log"));
            assertTrue(System.currentTimeMillis() < end, "azurite did not listen in 20 s");
            Thread.sleep(100);
        }
    }

    /**
     * The Blob service of the account (path style, as for an IP address).
     */
    String blobEndpoint() {
        return "http://127.0.0.1:" + port + "/" + account;
    }

    String connectionString() {
        return "DefaultEndpointsProtocol=http;AccountName=" + account + ";AccountKey=" + key + ";BlobEndpoint="
                + blobEndpoint() + ";";
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    private boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static synchronized File install() throws Exception {
        File prefix = new File("target/azurite").getAbsoluteFile();
        File main = new File(prefix, "node_modules/azurite/dist/src/blob/main.js");
        if (!main.isFile()) {
            assertTrue(prefix.isDirectory() || prefix.mkdirs());
            Process npm = new ProcessBuilder("npm", "install", "--no-audit", "--no-fund", "--prefer-offline",
                    "--prefix", prefix.getPath(), "azurite@" + VERSION)
                    .redirectErrorStream(true).redirectOutput(new File(prefix, "npm-install.log")).start();
            assertTrue(npm.waitFor(5, TimeUnit.MINUTES), "npm install azurite took over 5 minutes");
            assertEquals(0, npm.exitValue(), "npm install azurite failed, see " + new File(prefix, "npm-install.log"));
        }
        return main;
    }
}
