package org.talleto.addon.filtered;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.border.Border;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.filteredresources.FilteredResourcesAddon;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.fs.ZipEntryRepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResolvedResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.RunningProgram.Answer;
import org.talleto.start.WicketRequest;
import org.talleto.security.AuthenticationHolder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The filtered-resources jobs: the licence check as the program answers it, then the add-on bean from just behind it.
 */
class FilteredResourcesJobsTest {

    private static final String TEMPLATE =
            "user=${security.getCurrentUsername()} build=${properties.getFirst('build')} keep=${nope}\n";

    @TempDir
    File home;

    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private InternalRepositoryService repositoryService;

    @BeforeEach
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.generic-local.type", "local");
        settings.setProperty("user.admin.password", "password");
        settings.setProperty("user.admin.admin", "true");
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        repositoryService = context.beanForType(InternalRepositoryService.class);
    }

    @AfterEach
    void stop() throws Exception {
        program.close();
    }

    @Test
    void servesAMarkedFileWithItsTemplateFilledAndUnmarksIt() throws Exception {
        RepoPath app = deploy("conf/app.txt", TEMPLATE.getBytes(StandardCharsets.UTF_8));
        deploy("conf/other.txt", "${nope}".getBytes(StandardCharsets.UTF_8));
        FilteredResourcesAddon licensed = context.beanForType(FilteredResourcesAddonImpl.class);
        licensed.toggleResourceFilterState(app, true);

        // the licence check: the program's add-on is the default one, which fills no template
        FilteredResourcesAddon answered = context.beanForType(AddonsManager.class)
                .addonByType(FilteredResourcesAddon.class);
        assertTrue(answered.isDefault());
        assertThrows(UnsupportedOperationException.class, () -> answered.toggleResourceFilterState(app, false));
        assertEquals(TEMPLATE, program.get("generic-local/conf/app.txt").text);

        // just behind it: the marked file is filled, the request's properties and the current user in the model
        assertTrue(licensed.isFilteredResourceFile(repositoryService.getFileInfo(app)));
        assertFalse(licensed.isFilteredResourceFile(
                repositoryService.getFileInfo(RepoPathFactory.create("generic-local", "conf/other.txt"))));
        RepoResource filled = filter(app, "conf/app.txt;build=7");
        assertEquals("user=anonymous build=7 keep=${nope}\n", ((ResolvedResource) filled).getContent());

        licensed.toggleResourceFilterState(app, false);
        assertFalse(licensed.isFilteredResourceFile(repositoryService.getFileInfo(app)));
    }

    @Test
    void aTemplateThatDoesNotParseIsABadRequest() throws Exception {
        RepoPath broken = deploy("conf/broken.txt", "value=${build".getBytes(StandardCharsets.UTF_8));
        RepoResource answer = filter(broken, "conf/broken.txt");
        assertFalse(answer.isFound());
        assertEquals(400, ((UnfoundRepoResource) answer).getStatusCode());
        assertTrue(((UnfoundRepoResource) answer).getReason().contains("conf/broken.txt"));
    }

    @Test
    void downloadsEntriesOfAStoredArchiveAndOfAnArchiveInside() throws Exception {
        byte[] inner = zip("c.txt", "inner entry");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "lib/a.txt", "first entry".getBytes(StandardCharsets.UTF_8));
            put(zip, "lib/b.txt", "second".getBytes(StandardCharsets.UTF_8));
            put(zip, "inner.zip", inner);
        }
        RepoPath archive = deploy("dist/app.zip", bytes.toByteArray());

        // the licence check: the program's download service asks the default add-on, which serves no entry
        Answer refused = program.get("generic-local/dist/app.zip!/lib/a.txt");
        assertEquals(400, refused.status);
        assertEquals("Archive entries need a licence", refused.text);

        // just behind it: the request the route hands over for the same paths, served by the add-on's own bean
        FilteredResourcesAddon licensed = context.beanForType(FilteredResourcesAddonImpl.class);
        assertEquals("first entry", entry(licensed, archive, "generic-local/dist/app.zip!/lib/a.txt"));
        assertEquals("second", entry(licensed, archive, "generic-local/dist/app.zip!/lib/b.txt"));
        assertEquals("inner entry", entry(licensed, archive, "generic-local/dist/app.zip!/inner.zip!/c.txt"));

        RepoResource missing = zipResource(licensed, archive, "generic-local/dist/app.zip!/lib/none.txt");
        assertFalse(missing.isFound());
        assertEquals(404, ((UnfoundRepoResource) missing).getStatusCode());
    }

    @Test
    void downloadsAnEntryOfAZipInsideAStoredTar() throws Exception {
        byte[] inner = zip("c.txt", "inner entry");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            TarArchiveEntry entry = new TarArchiveEntry("inner.zip");
            entry.setSize(inner.length);
            tar.putArchiveEntry(entry);
            tar.write(inner);
            tar.closeArchiveEntry();
        }
        RepoPath archive = deploy("dist/app.tar", bytes.toByteArray());

        FilteredResourcesAddon licensed = context.beanForType(FilteredResourcesAddonImpl.class);
        assertEquals("inner entry", entry(licensed, archive, "generic-local/dist/app.tar!/inner.zip!/c.txt"));
    }

    @Test
    void provisionsGeneratedSettingsIntoALocalRepository() throws Exception {
        WicketTester tester = WicketRequest.tester(context);
        AuthenticationHolder.setUsername("admin");
        try {
            tester.startComponentInPage(new SettingsPanel("settings"));
            FormTester form = tester.newFormTester("settings:form");
            form.setValue("border:targetRepo", "generic-local");
            form.setValue("border:deploymentPath", "conf/settings.xml");
            form.setValue("content", SETTINGS);
            tester.executeAjaxEvent("settings:form:border:deploy", "onclick");
            RepoPath deployed = RepoPathFactory.create("generic-local", "conf/settings.xml");
            // the licence check: the program's add-on marks no file as filtered, and the border says so
            assertEquals(java.util.List.of("Failed to provision settings: Filtered resources need a licence"),
                    tester.getMessages(org.apache.wicket.feedback.FeedbackMessage.ERROR).stream()
                            .map(String::valueOf).collect(java.util.stream.Collectors.toList()));
            assertEquals(SETTINGS, repositoryService.getStringContent(deployed));
        } finally {
            AuthenticationHolder.clear();
            tester.destroy();
        }
    }

    private static final String SETTINGS = "<settings><servers><server><id>central</id>"
            + "<username>${security.getCurrentUsername()}</username></server></servers></settings>";

    /**
     * Generated settings in a form, inside the provisioning border that the web add-on makes.
     */
    private static class SettingsPanel extends Panel implements IMarkupResourceStreamProvider {
        SettingsPanel(String id) {
            super(id);
            Form<Void> form = new Form<>("form");
            add(form);
            TextArea<String> content = new TextArea<>("content", Model.of(SETTINGS));
            Border border = (Border) new FilteredResourcesWebAddonImpl()
                    .getSettingsProvisioningBorder("border", form, content, "settings.xml");
            form.add(content);
            form.add(border);
        }

        @Override
        public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
            return new StringResourceStream("<wicket:panel><form wicket:id=\"form\">"
                    + "<textarea wicket:id=\"content\"></textarea><div wicket:id=\"border\"></div></form></wicket:panel>");
        }
    }

    private String entry(FilteredResourcesAddon addon, RepoPath archive, String requestPath) throws IOException {
        ZipEntryRepoResource resource = (ZipEntryRepoResource) zipResource(addon, archive, requestPath);
        try (InputStream in = repositoryService.getResourceStreamHandle(archive).getInputStream();
             ResourceStreamHandle handle = addon.getZipResourceHandle(resource, in,
                     resource.getZipEntryInfo().getChecksumsInfo())) {
            byte[] content = IOUtils.toByteArray(handle.getInputStream());
            assertEquals(resource.getSize(), content.length);
            assertEquals(org.apache.commons.codec.digest.DigestUtils.sha1Hex(content),
                    resource.getZipEntryInfo().getSha1());
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    /**
     * The add-on's answer to the request that a GET of the path (repository key first) makes.
     */
    private RepoResource zipResource(FilteredResourcesAddon addon, RepoPath archive, String requestPath)
            throws IOException {
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(RepoPathFactory.create(requestPath), true);
        assertEquals(archive, request.getRepoPath());
        try (InputStream in = repositoryService.getResourceStreamHandle(archive).getInputStream()) {
            return addon.getZipResource(request, repositoryService.getFileInfo(archive), in);
        }
    }

    private RepoResource filter(RepoPath file, String requestPath) throws IOException {
        FilteredResourcesAddon licensed = context.beanForType(FilteredResourcesAddonImpl.class);
        FileInfo info = repositoryService.getFileInfo(file);
        try (InputStream in = repositoryService.getResourceStreamHandle(file).getInputStream()) {
            return licensed.getFilteredResource(
                    new InternalArtifactoryRequest(RepoPathFactory.create("generic-local", requestPath)), info, in);
        }
    }

    private RepoPath deploy(String path, byte[] content) throws IOException {
        RepoPath repoPath = RepoPathFactory.create("generic-local", path);
        repositoryService.deploy(repoPath, new ByteArrayInputStream(content));
        return repoPath;
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, name, text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(1_600_000_000_000L);
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }
}
