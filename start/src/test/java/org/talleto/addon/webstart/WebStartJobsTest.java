/*
 * Tests the Web Start signing key store against one RunningProgram shared by the whole class. That
 * program has a remote repository pointed at an UpstreamServer, and there is one PKCS12 file, made
 * once by keytool, holding the key pairs signer1 and signer2. Before each test, startUi removes
 * the key store and gives the virtual repository webstart its key pair name again. It then builds
 * a fresh WicketTester whose components get the program's beans through a Spring injector.
 * setPassword and addKeyPair fill in the page's forms as a user would, and the assertions read the
 * result back through KeyStoreService, the repository descriptor, the stored file or HTTP. Since
 * home and program are shared, only key store state is reset between tests; deployed files stay.
 */
package org.talleto.addon.webstart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.wicket.Component;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.webstart.keystore.KeyStoreInfo;
import org.talleto.addon.webstart.keystore.KeyStoreService;
import org.talleto.addon.webstart.page.config.security.keystore.AddKeyPairPanel;
import org.talleto.addon.webstart.page.config.security.keystore.KeyPairsManagementPage;
import org.talleto.addon.webstart.page.list.WebStartListPage;
import org.talleto.addon.webstart.page.list.panel.repolist.RepoListPanel;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.repo.RepositoryService;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.UpstreamServer;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.jnlp.JavafxAppletPreviewPanel;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Web Start key store as the program holds it (the key store in the configs, its password in the security
 * settings): the signing keys page, built by WicketTester with the program's beans as the web UI builds it, creates,
 * re-passwords and removes the key store and adds and removes key pairs taken from key stores made with keytool; the
 * key store service looks them up for signing; the system export/import over HTTP takes the key store along; the Web
 * Start list shows the JNLP files of a virtual repository that signs. No licence check stands on these paths; the only
 * one on the page (the Debian web add-on's GPG panel) answers the default add-on.
 */
class WebStartJobsTest {

    /**
     * Template formatted with the JNLP href and title; it describes an application with one jar.
     */
    private static final String PLAIN_JNLP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jnlp spec=\"1.0+\" href=\"%s\">"
            + "<information><title>%s</title></information><resources><jar href=\"app.jar\"/></resources>"
            + "<application-desc main-class=\"app.Main\"/></jnlp>\n";
    /**
     * A JNLP with an applet-desc named FxApplet, 320 by 200. The list page shows it as a preview
     * link instead of a launch link.
     */
    private static final String APPLET_JNLP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jnlp spec=\"1.0+\" "
            + "href=\"fx.jnlp\"><information><title>Fx</title></information><resources><jar href=\"fx.jar\"/></resources>"
            + "<applet-desc name=\"FxApplet\" main-class=\"com.sun.javafx.runtime.adapter.Applet\" width=\"320\" "
            + "height=\"200\"><param name=\"MainJavaFXScript\" value=\"fx.Main\"/></applet-desc></jnlp>\n";

    /**
     * Static, so a single directory serves the whole class as the shared program's home, while
     * work below is new for each test.
     */
    @TempDir
    static File home;

    @TempDir
    File work;

    /**
     * Made by keytool: the key pairs signer1 and signer2, their keys under the store's password store-pw.
     */
    private static File signers;
    private static UpstreamServer upstream;
    private static RunningProgram program;
    private static ArtifactoryApplicationContext context;
    private static KeyStoreService keyStoreService;
    private WicketTester tester;

    /**
     * One program for the class (its boot is most of the time); each test starts without a key store, the virtual
     * repository webstart signing with the key pair "webstart" as the settings say.
     */
    @BeforeAll
    static void start() throws Exception {
        // Started before the settings are built, so that its url can point the remote repository
        // at it, with a trailing slash.
        upstream = UpstreamServer.byUri();
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("repo.webstart-remote.url", upstream.url() + "/");
        program = new RunningProgram(settings, "/api/");
        context = program.boot().getContext();
        keyStoreService = context.beanForType(KeyStoreService.class);
        // Made under home after the program has booted, once for the class.
        signers = keytool(new File(home, "signers.p12"), "store-pw", "signer1", "signer2");
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
        upstream.close();
    }

    @BeforeEach
    void startUi() {
        // An earlier test may have left a key store behind. Removing it also clears the
        // repository's key pair, as one test checks, so the key pair name is set again on the next
        // line.
        keyStoreService.removeKeyStore();
        context.beanForType(RepositoryService.class).virtualRepoDescriptorByKey("webstart").setKeyPair("webstart");
        MockApplication app = new MockApplication();
        tester = new WicketTester(app);
        // The injector is added after the tester exists, so the pages it renders get the program's
        // beans.
        app.getComponentInstantiationListeners().add(new SpringComponentInjector(app, context, false));
    }

    @AfterEach
    void stopUi() {
        tester.destroy();
    }

    @Test
    void createsRePasswordsAndRemovesTheKeyStore() throws Exception {
        tester.startPage(KeyPairsManagementPage.class);
        tester.assertLabel("message", "No key store exists yet. Set the key store password to create it.");
        // Without a key store, the addKeyPairPanel slot holds something other than an
        // AddKeyPairPanel.
        assertFalse(tester.getComponentFromLastRenderedPage("addKeyPairPanel") instanceof AddKeyPairPanel);
        // unlicensed, the Debian web add-on is the default one, which shows no GPG panel
        tester.assertInvisible("gpgKeyStorePanel");

        setPassword("first-pw");
        // The first password creates an empty store at data/configs/keystore under home, and the
        // service reports the same password.
        File stored = new File(home, "data/configs/keystore");
        assertTrue(load(stored, "first-pw").size() == 0);
        assertEquals("first-pw", keyStoreService.getKeyStorePassword());
        // Added straight through the service from signer1, under the name webstart.
        keyStoreService.addKeyPair(new KeyStoreInfo(signers, "webstart", "store-pw", "signer1", "store-pw"));

        // A new password re-encrypts both the file and the key inside it, and is written into the
        // security settings of the central config.
        setPassword("second-pw");
        tester.assertInfoMessages("Successfully updated Key Store password");
        KeyStore rePassworded = load(stored, "second-pw");
        assertNotNull(rePassworded.getKey("webstart", "second-pw".toCharArray()));
        assertEquals("second-pw", context.beanForType(CentralConfigService.class).getDescriptor().getSecurity()
                .getSigningKeysSettings().getKeyStorePassword());

        // The page is rendered again so that the remove button works on the store as it now
        // exists.
        tester.startPage(KeyPairsManagementPage.class);
        tester.executeAjaxEvent("globalKeyStorePanel:keyStoreForm:removeButton", "onclick");
        // Removing deletes the file and forgets the password.
        assertFalse(stored.exists());
        assertNull(keyStoreService.getKeyStorePassword());
        // the virtual repository no longer signs with a key pair of the store
        assertNull(context.beanForType(RepositoryService.class).virtualRepoDescriptorByKey("webstart").getKeyPair());
    }

    @Test
    void addsKeyPairsFromAKeytoolKeyStoreAndRemovesOne() throws Exception {
        File uploaded = signers;
        setPassword("global-pw");
        addKeyPair(uploaded, "store-pw", "webstart", "signer1", "store-pw");
        addKeyPair(uploaded, "store-pw", "other", "signer2", "store-pw");
        // Sorted because the order of getKeyPairNames is not relied on here.
        assertEquals(Arrays.asList("other", "webstart"), sorted(keyStoreService.getKeyPairNames()));

        // each kept under the store's password, with its alias's certificate
        KeyStore source = load(uploaded, "store-pw");
        // The certificates match the source aliases, but the key is stored under the store's own
        // password, global-pw, not under store-pw.
        KeyStore store = keyStoreService.loadKeyStore();
        assertEquals(source.getCertificate("signer1"), store.getCertificate("webstart"));
        assertEquals(source.getCertificate("signer2"), store.getCertificate("other"));
        assertNotNull(store.getKey("other", "global-pw".toCharArray()));

        // looked up for signing: a key store file that opens with the info's passwords
        KeyStoreInfo info = keyStoreService.getKeyStoreInfo("webstart");
        // The info supplies the file and both passwords, and the alias from the info opens the
        // key.
        KeyStore forSigning = load(info.getKeyStoreFile(), info.getKeyStorePassword());
        assertEquals(source.getCertificate("signer1"), forSigning.getCertificate(info.getAlias()));
        assertNotNull(forSigning.getKey(info.getAlias(), info.getAliasPassword().toCharArray()));
        assertTrue(keyStoreService.hasKeyPair("other"));
        // after the store's password changes, the file opens with the new one
        setPassword("new-global-pw");
        info = keyStoreService.getKeyStoreInfo("webstart");
        assertEquals("new-global-pw", info.getKeyStorePassword());
        assertNotNull(load(info.getKeyStoreFile(), "new-global-pw").getKey("webstart", "new-global-pw".toCharArray()));

        tester.startPage(KeyPairsManagementPage.class);
        // The index comes from getKeyPairNames; the test relies on the form listing the names in
        // that same order.
        FormTester form = tester.newFormTester("removeKeyPairPanel:removeKeyPairForm");
        form.select("keyPairs", keyStoreService.getKeyPairNames().indexOf("webstart"));
        tester.executeAjaxEvent("removeKeyPairPanel:removeKeyPairForm:removeButton", "onclick");
        tester.assertInfoMessages("Successfully removed keypair 'webstart'");
        assertEquals(List.of("other"), keyStoreService.getKeyPairNames());
        // Removing the pair the repository signs with also clears the repository's key pair.
        assertNull(context.beanForType(RepositoryService.class).virtualRepoDescriptorByKey("webstart").getKeyPair());
    }

    @Test
    void refusesAWrongPasswordATakenNameAndAStoreNotMadeYet() throws Exception {
        // Before any store exists, hasKeyPair throws with the message below, while getKeyPairNames
        // returns an empty list.
        IllegalStateException none = assertThrows(IllegalStateException.class, () -> keyStoreService.hasKeyPair("x"));
        assertEquals("Key store doesn't exist. Set global keystore password to create it.", none.getMessage());
        assertEquals(List.of(), keyStoreService.getKeyPairNames());

        File uploaded = signers;
        setPassword("global-pw");
        tester.startPage(KeyPairsManagementPage.class);
        FormTester upload = tester.newFormTester("addKeyPairPanel:panel:uploadKeystoreForm");
        upload.setFile("file", new org.apache.wicket.util.file.File(uploaded), "application/x-pkcs12");
        upload.setValue("keystorePassword", "wrong-pw");
        upload.submit();
        // A wrong store password leaves the upload form in place, so the save step is never
        // reached.
        tester.assertErrorMessages("Invalid keystore password");
        tester.assertComponent("addKeyPairPanel:panel:uploadKeystoreForm", Form.class);

        // The name webstart is taken first, and a second save under it is refused with an error.
        addKeyPair(uploaded, "store-pw", "webstart", "signer1", "store-pw");
        tester.startPage(KeyPairsManagementPage.class);
        upload = tester.newFormTester("addKeyPairPanel:panel:uploadKeystoreForm");
        upload.setFile("file", new org.apache.wicket.util.file.File(uploaded), "application/x-pkcs12");
        upload.setValue("keystorePassword", "store-pw");
        upload.submit();
        FormTester save = tester.newFormTester("addKeyPairPanel:panel:saveKeystoreForm");
        save.setValue("keyPairName", "webstart");
        save.select("alias", 0);
        save.setValue("privateKeyPassword", "store-pw");
        tester.executeAjaxEvent("addKeyPairPanel:panel:saveKeystoreForm:save", "onclick");
        tester.assertErrorMessages("Key Pair named 'webstart' already exists");

        // a JKS key store whose key has a password of its own: the store's password does not open the key
        File jks = work.toPath().resolve("jks.jks").toFile();
        // Store and key passwords differ on purpose. Passing store-pw as the alias password then
        // fails with IllegalArgumentException, and the list of names stays as it was.
        run("-genkeypair", "-keystore", jks.getPath(), "-storetype", "JKS", "-storepass", "store-pw", "-keypass",
                "key-pw", "-alias", "signer", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=signer");
        IllegalArgumentException wrongKey = assertThrows(IllegalArgumentException.class, () -> keyStoreService
                .addKeyPair(new KeyStoreInfo(jks, "jks", "store-pw", "signer", "store-pw")));
        assertEquals("Invalid alias password", wrongKey.getMessage());
        assertEquals(List.of("webstart"), keyStoreService.getKeyPairNames());
    }

    @Test
    void exportAndImportTakeTheKeyStoreAlong() throws Exception {
        setPassword("global-pw");
        keyStoreService.addKeyPair(new KeyStoreInfo(signers, "webstart", "store-pw", "signer1", "store-pw"));
        File exported = new File(work, "export");
        // The request body is JSON naming the target directory, with the path put in as it is.
        String exportBody = "{\"exportPath\":\"" + exported.getPath() + "\"}";
        // deployer gets 403 and admin 200. The exported keystore/keystore file is byte-identical
        // to the stored one.
        assertEquals(403, program.call("POST", "export/system", exportBody, "deployer").status);
        RunningProgram.Answer answer = program.call("POST", "export/system", exportBody, "admin");
        assertEquals(200, answer.status, answer.text);
        assertArrayEquals(Files.readAllBytes(new File(home, "data/configs/keystore").toPath()),
                Files.readAllBytes(new File(exported, "keystore/keystore").toPath()));

        // Removed before the import, so a store found afterwards can only have come from the
        // import.
        keyStoreService.removeKeyStore();
        answer = program.call("POST", "import/system", "{\"importPath\":\"" + exported.getPath() + "\"}", "admin");
        assertEquals(200, answer.status, answer.text);
        assertTrue(answer.text.contains("warning: Keystore file uploaded but user has to set the password manually in"
                + " the key store management page."), answer.text);
        // the store is back, its password is not: the page asks for it and takes only the one that opens it
        assertTrue(keyStoreService.keyStoreExists());
        assertFalse(keyStoreService.keyStorePasswordExists());
        tester.startPage(KeyPairsManagementPage.class);
        tester.assertLabel("message", "The key store exists but its password is not set. Set the password of the key"
                + " store to add or remove key pairs.");
        // A wrong password is refused and leaves the password unset. The right one opens the store
        // and shows the imported pair.
        setPassword("not-it");
        tester.assertErrorMessages("Invalid keystore password");
        assertFalse(keyStoreService.keyStorePasswordExists());
        setPassword("global-pw");
        assertEquals(List.of("webstart"), keyStoreService.getKeyPairNames());

        // an import without a key store deletes the one there is
        File empty = new File(work, "empty");
        // An empty directory to import from, with no keystore in it.
        assertTrue(empty.mkdirs());
        assertEquals(200, program.call("POST", "import/system", "{\"importPath\":\"" + empty.getPath() + "\"}",
                "admin").status);
        assertFalse(keyStoreService.keyStoreExists());
        assertNull(keyStoreService.getKeyStorePassword());
    }

    @Test
    void listsTheJnlpFilesOfASigningVirtualRepository() throws Exception {
        // Three local deployments. The assertions below show apps/app.jnlp and fx/fx.jnlp listed
        // through webstart, while elsewhere/other.jnlp in generic-local is not.
        deploy("webstart-local", "apps/app.jnlp", String.format(PLAIN_JNLP, "app.jnlp", "App"));
        deploy("webstart-local2", "fx/fx.jnlp", APPLET_JNLP);
        deploy("generic-local", "elsewhere/other.jnlp", String.format(PLAIN_JNLP, "other.jnlp", "Other"));
        upstream.hosted.put("/remote/remote.jnlp",
                String.format(PLAIN_JNLP, "remote.jnlp", "Remote").getBytes(StandardCharsets.UTF_8));
        // The remote file is requested once through webstart before the page is built, and the
        // list then includes it.
        assertEquals(200, program.get("webstart/remote/remote.jnlp").status);

        tester.getRequest().setParameter("repo", "webstart");
        tester.startPage(WebStartListPage.class);
        List<String> launches = new ArrayList<>();
        String appletPath = null;
        // In the repeater, ExternalLink children hold launch URLs; the one other child is the
        // applet preview link, kept by its page-relative path.
        for (Component link : (RepeatingView) tester.getComponentFromLastRenderedPage("panel:jnlpLink")) {
            if (link instanceof ExternalLink) {
                launches.add(link.getDefaultModelObjectAsString());
            } else {
                appletPath = link.getPageRelativePath();
            }
        }
        assertEquals(Arrays.asList("http://localhost/context/webstart/apps/app.jnlp",
                "http://localhost/context/webstart/remote/remote.jnlp"), sorted(launches));
        assertNotNull(appletPath);
        // Clicking the preview opens a modal whose title comes from the applet-desc name. Its
        // applet markup carries the width, the height and the JNLP's full URL as jnlp_href.
        tester.executeAjaxEvent(appletPath, "onclick");
        tester.assertComponent("modalHandler:content", JavafxAppletPreviewPanel.class);
        tester.assertLabel("modalHandler:content:title", "FxApplet");
        assertEquals("<applet width=\"320\" height=\"200\"><param name=\"jnlp_href\" "
                        + "value=\"http://localhost/context/webstart/fx/fx.jnlp\"/></applet>",
                tester.getComponentFromLastRenderedPage("modalHandler:content:applet").getDefaultModelObjectAsString());
    }

    @Test
    void offersTheSigningVirtualRepositoriesWhenNoneOrAnotherIsAsked() {
        // Without a repo parameter, the page warns and offers a list with one entry, webstart,
        // whose link ends with its repo parameter.
        tester.startPage(WebStartListPage.class);
        assertEquals(List.of("No virtual repository selected"), tester.getMessages(FeedbackMessage.WARNING));
        tester.assertComponent("panel", RepoListPanel.class);
        assertEquals(1, ((ListView<?>) tester.getComponentFromLastRenderedPage("panel:repoItem")).getList().size());
        assertTrue(tester.getComponentFromLastRenderedPage("panel:repoItem:0:link").getDefaultModelObjectAsString()
                .endsWith("?repo=webstart"));

        // a virtual repository without a key pair is no Web Start repository
        tester.getRequest().setParameter("repo", "npm");
        tester.startPage(WebStartListPage.class);
        assertEquals(List.of("Invalid Repository 'npm'"), tester.getMessages(FeedbackMessage.WARNING));
        tester.assertComponent("panel", RepoListPanel.class);
    }

    /**
     * The same value goes into both password fields before the Ajax button is pressed. Callers
     * check the messages themselves.
     */
    private void setPassword(String password) {
        tester.startPage(KeyPairsManagementPage.class);
        FormTester form = tester.newFormTester("globalKeyStorePanel:keyStoreForm");
        form.setValue("password", password);
        form.setValue("retypedPassword", password);
        tester.executeAjaxEvent("globalKeyStorePanel:keyStoreForm:passwordButton", "onclick");
    }

    /**
     * Two steps: uploading the store with its password, then saving under a name. The alias index
     * comes from the fixed order signer1, signer2, which the test expects the form to list. It
     * fails unless the saved message appears.
     */
    private void addKeyPair(File keyStore, String storePassword, String name, String alias, String keyPassword) {
        tester.startPage(KeyPairsManagementPage.class);
        FormTester upload = tester.newFormTester("addKeyPairPanel:panel:uploadKeystoreForm");
        upload.setFile("file", new org.apache.wicket.util.file.File(keyStore), "application/x-pkcs12");
        upload.setValue("keystorePassword", storePassword);
        upload.submit();
        FormTester save = tester.newFormTester("addKeyPairPanel:panel:saveKeystoreForm");
        save.setValue("keyPairName", name);
        save.select("alias", Arrays.asList("signer1", "signer2").indexOf(alias));
        save.setValue("privateKeyPassword", keyPassword);
        tester.executeAjaxEvent("addKeyPairPanel:panel:saveKeystoreForm:save", "onclick");
        tester.assertInfoMessages("Saved Key-Pair '" + name + "'.");
    }

    private void deploy(String repoKey, String path, String content) throws IOException {
        // Deployed as text/xml and expected to answer 201.
        assertEquals(201, program.send("PUT", repoKey + "/" + path, content.getBytes(StandardCharsets.UTF_8), "deployer",
                "Content-Type: text/xml").status);
    }

    /**
     * A PKCS12 key store made by keytool, with an EC key pair for each alias, the keys under the store's password.
     */
    private static File keytool(File file, String password, String... aliases) throws Exception {
        // Each alias is a separate keytool run on the same file, so the first run creates the file
        // and the later ones add to it. Without -keypass, each key gets the store password.
        for (String alias : aliases) {
            run("-genkeypair", "-keystore", file.getPath(), "-storepass", password, "-alias", alias, "-keyalg", "EC",
                    "-groupname", "secp256r1", "-validity", "365", "-dname", "CN=" + alias);
        }
        return file;
    }

    private static void run(String... arguments) throws Exception {
        List<String> command = new ArrayList<>();
        // The keytool of the JDK running the test.
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(arguments));
        // stderr is merged into stdout, and the output is read before waitFor, so keytool cannot
        // block on a full pipe. A non-zero exit fails with that output as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }

    private static KeyStore load(File file, String password) throws Exception {
        // A JKS instance is used both for the program's store and for keytool's PKCS12 file.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    private static List<String> sorted(List<String> values) {
        // Sorts a copy in natural order and leaves the caller's list as it was.
        List<String> copy = new ArrayList<>(values);
        copy.sort(null);
        return copy;
    }
}
