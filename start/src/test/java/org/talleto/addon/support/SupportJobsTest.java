/*
 * Tests the support-bundle jobs on a booted program with a new home and a retention count of two.
 * Most tests call the SupportAddonImpl bean directly; the first shows that the add-on manager
 * instead answers the default add-on. Bundles are generated from a BundleConfiguration, listed as
 * JSON, downloaded as zip archives, fetched over HTTP from the support-bundles repository, and
 * deleted by id or by name. The helpers at the end turn generate's JSON answer into a bundle id
 * and a download into a list of zip entry names.
 */
package org.talleto.addon.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.support.common.core.exceptions.BundleGenerationException;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.download.FolderDownloadResult;
import org.talleto.download.FolderDownloadException;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.support.config.bundle.BundleConfiguration;

import com.fasterxml.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Support bundles: the core reaches the add-on through addonByType(SupportAddon), which answers the default add-on
 * without a licence, so the jobs run on the add-on's own bean; bundles are stored in the support-bundles repository
 * under the home, and served from there over HTTP.
 */
class SupportJobsTest {

    /**
     * A new home for each test, so every test starts with no bundles.
     */
    @TempDir
    File home;

    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private SupportAddonImpl support;

    @BeforeEach
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // With a retention count of two, cleanUp in cleanupKeepsTheNewestBundles keeps two of the
        // three bundles it makes.
        settings.setProperty("support.bundles.retentionCount", "2");
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        // The implementation bean itself, so calls do not go through addonByType.
        support = context.getBean(SupportAddonImpl.class);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
    }

    @Test
    void theLicenceCheckAnswersTheDefaultAddonWhichRefusesToDeleteAll() throws Exception {
        // Without a licence, addonByType answers the default add-on, which reports itself
        // disabled.
        SupportAddon byType = context.beanForType(AddonsManager.class).addonByType(SupportAddon.class);
        assertTrue(byType instanceof SupportAddonDefault);
        assertFalse(byType.isSupportAddonEnabled());
        String id = id(support.generate(config(true), "http://127.0.0.1"));
        // deleteAll goes through that disabled add-on, so the bundle just made is still listed
        // afterwards.
        support.deleteAll();
        assertTrue(support.listBundles().contains(id), "deleteAll asks addonByType, which refuses");
    }

    @Test
    void createsListsDownloadsAndDeletesBundles() throws Exception {
        String first = id(support.generate(config(true), "http://127.0.0.1/base"));
        // A short pause so the two bundles are not made in the same instant.
        Thread.sleep(5);
        String second = id(support.generate(config(false), "http://127.0.0.1/base"));

        JsonNode list = JsonUtils.getInstance().readTree(support.listBundles());
        assertEquals(2, list.get("count").asInt());
        List<String> ids = new ArrayList<>();
        list.get("bundles").forEach(bundle -> {
            ids.add(bundle.get("id").asText());
            assertEquals("SUCCESS", bundle.get("status").asText());
        });
        assertTrue(ids.contains(first) && ids.contains(second), ids.toString());

        List<String> entries = entries(support.downloadBundleArchive(first));
        assertTrue(entries.contains("service_manifest.json"), entries.toString());
        // The archive for a bundle id holds a manifest and one folder per service; the entry under
        // "artifactory/" is the bundle zip, and its name locates the compressed file under
        // data/support.
        String bundleZip = entries.stream().filter(name -> name.startsWith("artifactory/")).findFirst().orElseThrow();
        assertTrue(entries.stream().anyMatch(name -> name.startsWith("access/")), entries.toString());
        String bundleName = bundleZip.substring("artifactory/".length());
        assertTrue(new File(home, "data/support/" + bundleName).isFile(), "compressed under the home");

        // the stored bundle over HTTP, from the repository
        String folder = first + "/jfrt/" + serviceId();
        RunningProgram.Answer zip = program.call("GET", "support-bundles/" + folder + "/" + bundleZip, null, "admin");
        assertEquals(200, zip.status);
        List<String> inside = zipEntries(zip.bytes);
        // Inside the zip, data sits under the bundle name without ".zip", then jfrt/.
        String dataDir = bundleName.replace(".zip", "") + "/jfrt/";
        assertTrue(inside.stream().anyMatch(name -> name.startsWith(dataDir) && name.endsWith("system_info.txt")), inside.toString());
        // ThreadDump(1, 0) in config asks for one dump, hence thread_dump-1.
        assertTrue(inside.stream().anyMatch(name -> name.endsWith("thread_dump-1.txt")), inside.toString());
        assertTrue(inside.stream().anyMatch(name -> name.endsWith("storage_summary.json")), inside.toString());

        assertFalse(entries(support.downloadByBundleName(bundleName)).isEmpty());

        assertTrue(support.deleteBundleByName(bundleName));
        // Deleting by the same name a second time finds nothing and returns false.
        assertFalse(support.deleteBundleByName(bundleName), "gone: nothing matches");
        assertTrue(support.deleteBundle(second));
        // Once the bundle is deleted by id, downloading it throws FolderDownloadException.
        assertThrows(FolderDownloadException.class, () -> support.downloadBundleArchive(second));
    }

    @Test
    void cleanupKeepsTheNewestBundles() throws Exception {
        List<String> made = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            made.add(id(support.generate(config(false), "http://127.0.0.1")));
            // Bundles are made more than a second apart so cleanUp can tell the oldest from the
            // newest.
            Thread.sleep(1100);
        }
        support.cleanUp();
        String list = support.listBundles();
        assertFalse(list.contains(made.get(0)), list);
        assertTrue(list.contains(made.get(1)) && list.contains(made.get(2)), list);
    }

    @Test
    void aLogsRangeThatEndsBeforeItStartsIsRefused() {
        BundleConfiguration config = config(true);
        // An end date one day before the start date is refused with 400 and the message "Invalid
        // logs range", and no bundle is stored.
        config.getSystemLogsConfiguration().setStartDate(new LocalDate(2026, 3, 2));
        config.getSystemLogsConfiguration().setEndDate(new LocalDate(2026, 3, 1));
        BundleGenerationException refused = assertThrows(BundleGenerationException.class,
                () -> support.generate(config, "http://127.0.0.1"));
        assertEquals(400, refused.getResult().getStatusCode());
        assertEquals("Invalid logs range", refused.getMessage());
        assertEquals(0, JsonUtils.getInstance().readTree(support.listBundles()).get("count").asInt());
    }

    /**
     * Logs, when enabled, cover yesterday through today; configuration, system info and one thread
     * dump are always included.
     */
    private static BundleConfiguration config(boolean withLogs) {
        return new BundleConfiguration(SupportBundleParameters.builder()
                .logs(new SupportBundleParameters.Logs(withLogs, LocalDate.now().minusDays(1), LocalDate.now()))
                .configuration(true)
                .system(true)
                .threadDump(new SupportBundleParameters.ThreadDump(1, 0))
                .build());
    }

    private String serviceId() {
        return context.beanForType(org.talleto.security.access.AccessService.class).getArtifactoryServiceId()
                .getFormattedName();
    }

    /**
     * Checks that the bundle URL in generate's answer points into the support-bundles repository,
     * then returns the bundle id.
     */
    private static String id(String response) {
        JsonNode json = JsonUtils.getInstance().readTree(response);
        assertTrue(json.get("artifactory").get("bundleUrl").asText().contains("/support-bundles/"), response);
        return json.get("id").asText();
    }

    /**
     * The try block closes the download result after it has streamed the archive into memory.
     */
    private static List<String> entries(FolderDownloadResult result) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FolderDownloadResult archive = result) {
            archive.accept(out);
        }
        return zipEntries(out.toByteArray());
    }

    /**
     * Names are returned in the order they are stored, directories included.
     */
    private static List<String> zipEntries(byte[] bytes) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
