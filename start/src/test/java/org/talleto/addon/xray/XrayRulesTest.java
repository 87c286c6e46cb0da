package org.talleto.addon.xray;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.xray.XrayJobsTest.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.storage.fs.service.TasksService;
import org.talleto.stubs.xray.XrayServer;

/**
 * The rules the Xray jobs rest on, from just behind the licence check as in XrayJobsTest: an artifact not yet scanned
 * in a repository whose policy blocks unscanned artifacts, and what a connector with a wrong password does with its
 * index events and with a watch a configuration save asks for.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class XrayRulesTest {

    private XrayServer xray;
    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private XrayAddonImpl addon;

    @BeforeAll
    void start(@TempDir File home) throws Exception {
        xray = new XrayServer(0, "xray-admin", "xray-password", "3.40.0").supportType("npm", "tgz")
                .policy("npm-local", true, true);
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("xray.url", xray.url());
        settings.setProperty("xray.indexer.taskIntervalSecs", "1");
        settings.setProperty("repo.npm-local.xrayIndex", "true");
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        assertFalse(context.getBean(AddonsManager.class).isXrayLicensed());
        XrayServiceImpl service = context.getBean(XrayServiceImpl.class);
        goBehindTheCheck(service);
        service.initIfNeeded(true);
        addon = context.getBean(XrayAddonImpl.class);
        assertTrue(addon.isXrayAlive(), addon.getOfflineMessage());
    }

    @AfterAll
    void stop() throws Exception {
        program.close();
        xray.close();
    }

    @Test
    void anUnscannedArtifactIsBlockedUntilIndexedAndCannotBeUnblocked() throws Exception {
        deploy("npm-local/fresh/-/fresh-1.0.0.tgz");
        RepoPath fresh = path("npm-local/fresh/-/fresh-1.0.0.tgz");
        // no wait for a scan: one more question to Xray
        assertTrue(addon.setBlockUnscannedArtifactsDownloadTimeout(0));
        ArtifactXrayDownloadStatus status = addon.isDownloadBlockedWithReason(fresh);
        assertTrue(status.isBlocked());
        assertEquals("Artifact not yet scanned", status.getBlockReason());
        assertTrue(addon.isDownloadBlocked(fresh));
        assertFalse(addon.setAlertIgnored(fresh), "an unscanned artifact can't be unblocked");

        addon.indexRepos(List.of("npm-local"));
        waitFor(() -> context.getBean(TasksService.class).getXrayIndexEventTaskTasks().isEmpty());
        assertFalse(addon.isDownloadBlocked(fresh));
    }

    @Test
    void aWrongPasswordDropsTheIndexEventsAndRefusesTheWatch() throws Exception {
        deploy("npm-local/lost/-/lost-1.0.0.tgz");
        RepoPath lost = path("npm-local/lost/-/lost-1.0.0.tgz");
        int received = xray.events().size();
        savePassword("not-the-password");
        try {
            addon.indexRepos(List.of("npm-local"));
            waitFor(() -> context.getBean(TasksService.class).getXrayIndexEventTaskTasks().isEmpty());
            // refused (401): the events are dropped, not sent again, and the files no longer marked pending
            assertEquals(received, xray.events().size());
            assertNull(context.getBean(RepositoryService.class).getProperties(lost).getFirst("xray.index.status"));

            // the watch of a repository's new blocking settings: refused, and so is the save
            RuntimeException refused = assertThrows(RuntimeException.class,
                    () -> saveXrayConfigOf(context, "npm-local2", xrayRepoConfig("High")));
            assertTrue(refused.getMessage().contains("Failed to create Xray watch for repository npm-local2"),
                    refused.getMessage());
            assertNull(context.getBean(RepositoryService.class).localRepoDescriptorByKey("npm-local2")
                    .getXrayConfig());
            assertTrue(xray.watches().isEmpty());
        } finally {
            savePassword("xray-password");
        }
    }

    private void savePassword(String password) {
        CentralConfigService configService = context.getBean(CentralConfigService.class);
        MutableCentralConfigDescriptor descriptor = configService.getMutableDescriptor();
        descriptor.getXrayConfig().setPassword(password);
        configService.saveEditedDescriptorAndReload(descriptor);
    }

    private void deploy(String repoPath) throws Exception {
        assertEquals(201, program.send("PUT", repoPath, repoPath.getBytes(StandardCharsets.UTF_8), "admin",
                "Content-Type: application/octet-stream").status);
    }
}
