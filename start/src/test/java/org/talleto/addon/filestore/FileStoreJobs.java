package org.talleto.addon.filestore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.talleto.addon.binary.provider.BinaryServicesAddonImpl;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * What the 046 job tests share: the home's binary-store configuration and settings, the licence check the start built
 * kept and asked but not let stop the provider, and test content with its checksum.
 */
public final class FileStoreJobs {

    private FileStoreJobs() {
    }

    /**
     * Writes the home's etc/binarystore.xml: the chain, then the providers' params.
     */
    public static void binaryStore(File home, String chain, String params) throws IOException {
        File etc = new File(home, "etc");
        assertTrue(etc.isDirectory() || etc.mkdirs());
        Files.writeString(new File(etc, "binarystore.xml").toPath(),
                "<config><chain>" + chain + "</chain>" + params + "</config>");
    }

    /**
     * The start's settings with the home, an admin user and the local repository files-local.
     */
    static Properties settings(File home) throws IOException {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("user.admin.password", "password");
        settings.setProperty("user.admin.admin", "true");
        settings.setProperty("repo.files-local.type", "local");
        return settings;
    }

    /**
     * Keeps the provider's licence check as the start built it and asks it as before, but keeps its refusal instead
     * of letting it stop the provider: the job goes on just behind the check. The refusals are answered.
     */
    static List<String> goBehindTheCheck(BinaryProviderBase provider) throws Exception {
        Field field = provider.getClass().getDeclaredField("binaryProviderProtector");
        field.setAccessible(true);
        BinaryProviderProtector check = (BinaryProviderProtector) field.get(provider);
        assertThrows(IllegalStateException.class, () -> check.assertPermitted("refused"), "no licence: refused");
        List<String> refusals = new CopyOnWriteArrayList<>();
        field.set(provider, (BinaryProviderProtector) errorMessage -> {
            try {
                check.assertPermitted(errorMessage);
                fail("the check let the provider through");
            } catch (IllegalStateException refused) {
                refusals.add(refused.getMessage());
            }
        });
        return refusals;
    }

    /**
     * PUTs the content into files-local as the admin; answers its SHA-1, which the deploy's answer names.
     */
    static String deploy(RunningProgram program, String path, byte[] content) throws IOException {
        Answer answer = program.send("PUT", "files-local/" + path, content, "admin",
                "Content-Type: application/octet-stream");
        assertEquals(201, answer.status, answer.text);
        String sha1 = sha1(content);
        assertTrue(answer.text.contains("\"sha1\":\"" + sha1 + "\""), answer.text);
        return sha1;
    }

    /**
     * The binary of that content read by its SHA-256 with 034's binary services, the add-on bean taken from the context
     * by its own class (the core's route /binaries/sha256 asks addonByType, which with no licence answers the default).
     */
    static byte[] readBySha256(RunningProgram program, byte[] content) throws IOException {
        try (java.io.InputStream in = program.boot().getContext().getBean(BinaryServicesAddonImpl.class)
                .getBinaryBySha256(sha256(content))) {
            return in.readAllBytes();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "waited 20 s");
            Thread.sleep(50);
        }
    }

    static byte[] content(String seed, int length) {
        byte[] line = (seed + " 0123456789abcdefghijklmnopqrstuvwxyz\n").getBytes(StandardCharsets.UTF_8);
        byte[] content = new byte[length];
        for (int i = 0; i < length; i++) {
            content[i] = line[i % line.length];
        }
        return content;
    }

    static String sha1(byte[] content) {
        return DigestUtils.sha1Hex(content);
    }

    static String sha256(byte[] content) {
        return DigestUtils.sha256Hex(content);
    }
}
