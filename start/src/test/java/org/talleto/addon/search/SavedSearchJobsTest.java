package org.talleto.addon.search;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonType;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.search.browse.BrowseResultsPage;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.api.search.ItemSearchResult;
import org.talleto.api.search.SavedSearchResults;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.AuthenticationHolder;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.WicketRequest;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;
import org.talleto.webapp.wicket.page.search.LimitlessCapableSearcher;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The saved-search add-on's panels, as the web UI builds them (WicketTester), on files the test deploys to the
 * start's search-local: results saved in the web session and combined, browsed as a tree, copied or moved to
 * search-local2, deleted from their repository, discarded. The core reaches the add-on through add-on lookups
 * (answered by the core's defaults without a licence), so the panels are built directly, as the licensed add-on would.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SavedSearchJobsTest {

    private static final String[] FILES = {"org/a/1.0/a-1.0.jar", "org/a/1.0/a-1.0.pom", "org/b/2.0/b-2.0.jar"};

    @TempDir
    static File home;

    private RunningProgram program;
    private ArtifactoryApplicationContext context;
    private InternalRepositoryService repositories;
    private WicketTester tester;

    @BeforeAll
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        settings.setProperty("user.reader.password", "reader");
        settings.setProperty("user.reader.permissions", "READ");
        program = new RunningProgram(settings, "/");
        context = program.boot().getContext();
        repositories = context.getBean(InternalRepositoryService.class);
    }

    @AfterAll
    void stop() throws Exception {
        program.close();
    }

    @BeforeEach
    void deployAsAdmin() throws Exception {
        for (String repo : List.of("search-local", "search-local2")) {
            for (String path : FILES) {
                repositories.undeploy(RepoPathFactory.create(repo, path));
            }
        }
        for (String path : FILES) {
            RunningProgram.Answer answer = program.send("PUT", "search-local/" + path,
                    ("content of " + path).getBytes(StandardCharsets.UTF_8), "admin");
            assertEquals(201, answer.status, answer.text);
        }
        AuthenticationHolder.setUsername("admin");
        tester = WicketRequest.tester(context);
    }

    @AfterEach
    void clear() {
        tester.destroy();
        AuthenticationHolder.clear();
    }

    private FileInfo file(String repo, String path) {
        return repositories.getFileInfo(RepoPathFactory.create(repo, path));
    }

    /**
     * The search results of the files of search-local.
     */
    private List<ItemSearchResult> found(String... paths) {
        List<ItemSearchResult> results = new ArrayList<>();
        for (String path : paths) {
            results.add(new Found(file("search-local", path)));
        }
        return results;
    }

    private static final class Found extends ItemSearchResult {

        private final FileInfo file;

        private Found(FileInfo file) {
            this.file = file;
        }

        @Override
        public ItemInfo getItemInfo() {
            return file;
        }
    }

    private static Set<String> paths(SavedSearchResults results) {
        Set<String> paths = new TreeSet<>();
        for (FileInfo file : results.getResults()) {
            paths.add(file.getRepoPath().toString());
        }
        return paths;
    }

    /**
     * The save panel of a search page that shows the first result and finds all of them without its limit.
     */
    private SaveSearchResultsActivePanel<ItemSearchResult> savePanel(String... paths) {
        List<ItemSearchResult> all = found(paths);
        LimitlessCapableSearcher<ItemSearchResult> searcher = () -> all;
        return new SaveSearchResultsActivePanel<>("save", new Model<>(new ArrayList<>(all.subList(0, 1))),
                AddonType.SEARCH, searcher);
    }

    /**
     * Types the name (as the browser does, key by key) and clicks the link.
     */
    private void submit(String name, String link) {
        tester.newFormTester("save:saveResultsForm").setValue("resultName", name);
        tester.executeAjaxEvent("save:saveResultsForm:resultName", "onkeyup");
        tester.newFormTester("save:saveResultsForm").setValue("resultName", name);
        tester.executeAjaxEvent("save:saveResultsForm:" + link, "onclick");
    }

    /**
     * The texts of the messages of that level (FeedbackMessage.INFO...) shown since the last request.
     */
    private List<String> messages(int level) {
        List<String> texts = new ArrayList<>();
        for (java.io.Serializable message : tester.getMessages(level)) {
            texts.add(message.toString());
        }
        return texts;
    }

    @Test
    void savesResultsUnderANameAndCombinesThemWithASavedSet() {
        tester.startComponentInPage(savePanel("org/a/1.0/a-1.0.jar", "org/b/2.0/b-2.0.jar"));
        submit("mine", "saveResultsLink");
        SavedSearchResults saved = ArtifactoryWebSession.get().getResults("mine");
        assertEquals(Set.of("search-local:org/a/1.0/a-1.0.jar", "search-local:org/b/2.0/b-2.0.jar"), paths(saved));
        assertTrue(messages(FeedbackMessage.INFO).toString().contains("href=\"/webapp/search/results?name=mine\""),
                messages(FeedbackMessage.INFO).toString());

        tester.startComponentInPage(savePanel("org/a/1.0/a-1.0.pom"));
        submit("mine", "addResultsLink");
        assertEquals(3, ArtifactoryWebSession.get().getResults("mine").size());

        tester.startComponentInPage(savePanel("org/a/1.0/a-1.0.jar", "org/a/1.0/a-1.0.pom"));
        submit("mine", "subtractResultsLink");
        assertEquals(Set.of("search-local:org/b/2.0/b-2.0.jar"), paths(ArtifactoryWebSession.get().getResults("mine")));

        tester.startComponentInPage(savePanel("org/a/1.0/a-1.0.jar", "org/b/2.0/b-2.0.jar"));
        submit("mine", "intersectResultsLink");
        assertEquals(Set.of("search-local:org/b/2.0/b-2.0.jar"), paths(ArtifactoryWebSession.get().getResults("mine")));
    }

    /**
     * Keeps the files under the name in the web session, as the save panel does.
     */
    private void saved(String name, String... paths) {
        List<FileInfo> files = new ArrayList<>();
        for (String path : paths) {
            files.add(file("search-local", path));
        }
        ArtifactoryWebSession.get().setResults(new SavedSearchResults(name, files));
    }

    private BrowseResultsPage browse(String resultToSelect) {
        return resultToSelect == null ? tester.startPage(BrowseResultsPage.class)
                : tester.startPage(BrowseResultsPage.class, new PageParameters().add("resultToSelect", resultToSelect));
    }

    private static final String TREE = "browseResultsPanel:tree:node";
    private static final String DETAILS = "browseResultsPanel:nodePanelContainer:nodePanel:tabs:panel";

    /**
     * The labels of the tree's nodes, from the top.
     */
    private List<String> tree() {
        List<String> labels = new ArrayList<>();
        org.apache.wicket.markup.html.list.ListView<?> nodes =
                (org.apache.wicket.markup.html.list.ListView<?>) tester.getComponentFromLastRenderedPage(TREE);
        for (int i = 0; i < nodes.size(); i++) {
            labels.add(label(TREE + ":" + i + ":link:label"));
        }
        return labels;
    }

    private String label(String path) {
        return tester.getComponentFromLastRenderedPage(path).getDefaultModelObjectAsString();
    }

    private void clickNode(String label) {
        tester.executeAjaxEvent(TREE + ":" + tree().indexOf(label) + ":link", "onclick");
    }

    private void clickAction(String action) {
        tester.executeAjaxEvent(DETAILS + ":actionsPanel:action:" + action, "onclick");
    }

    private Set<String> actions() {
        Set<String> names = new TreeSet<>();
        ((org.apache.wicket.MarkupContainer) tester.getComponentFromLastRenderedPage(DETAILS + ":actionsPanel:action"))
                .forEach(link -> names.add(link.getId()));
        return names;
    }

    @Test
    void browsesSavedResultsAsATreeWithTheirDetails() {
        saved("first", FILES);
        saved("second", "org/b/2.0/b-2.0.jar");
        browse("first");
        assertEquals(List.of("Search Results", "first", "org", "second"), tree());
        assertEquals("3", label(DETAILS + ":infoBorder:infoBorder_body:artifactCount:value"));
        assertEquals(Set.of("Copy", "DeleteSearch", "Discard Search Results", "Move"), actions());

        clickNode("org");
        clickNode("a");
        clickNode("1.0");
        assertEquals(List.of("Search Results", "first", "org", "a", "1.0", "a-1.0.jar", "a-1.0.pom", "b", "second"),
                tree());
        assertEquals("1.0", label(DETAILS + ":generalInfoPanel:name"));
        assertEquals(Set.of("DeleteSearch", "Discard from Results"), actions());

        clickNode("a-1.0.pom");
        assertEquals("search-local", label(DETAILS + ":generalInfoPanel:repoKey"));
        assertEquals("org/a/1.0/a-1.0.pom", label(DETAILS + ":generalInfoPanel:path"));
        assertEquals(Set.of("Delete", "Discard from Results", "Show In Tree", "View"), actions());
        assertEquals("Pom View", label("browseResultsPanel:nodePanelContainer:nodePanel:tabs:tabs-container:tabs:2:link:title"));
    }

    @Test
    void withNothingSavedTheResultsPageLinksToTheSearch() {
        browse(null);
        tester.assertInvisible("browseResultsPanel");
        assertEquals(org.talleto.webapp.wicket.page.search.artifact.ArtifactSearchPage.class,
                ((org.apache.wicket.markup.html.link.BookmarkablePageLink<?>) tester.getComponentFromLastRenderedPage(
                        "noResults:noResults_body:searchLink")).getPageClass());
    }

    private static final String DIALOG = "modalHandler:content:content:form";

    /**
     * Picks the target repository in the open move/copy dialog and clicks its action.
     */
    private void moveOrCopyTo(String targetRepo) {
        List<? extends org.talleto.descriptor.repo.LocalRepoDescriptor> targets =
                ((org.apache.wicket.markup.html.form.DropDownChoice<? extends org.talleto.descriptor.repo.LocalRepoDescriptor>)
                        tester.getComponentFromLastRenderedPage(DIALOG + ":targetRepos")).getChoices();
        int index = 0;
        while (!targets.get(index).getKey().equals(targetRepo)) {
            index++;
        }
        tester.newFormTester(DIALOG).select("targetRepos", index);
        tester.executeAjaxEvent(DIALOG + ":actionLink", "onclick");
    }

    @Test
    void copiesOrMovesSavedResultsToALocalRepository() {
        saved("copied", "org/a/1.0/a-1.0.jar", "org/a/1.0/a-1.0.pom");
        saved("moved", "org/b/2.0/b-2.0.jar");
        browse("copied");
        clickAction("Copy");
        assertEquals("Copy Search Results to Repository", label("modalHandler:content:title"));
        moveOrCopyTo("search-local2");
        assertNotNull(file("search-local2", "org/a/1.0/a-1.0.jar"));
        assertNotNull(file("search-local2", "org/a/1.0/a-1.0.pom"));
        assertNotNull(file("search-local", "org/a/1.0/a-1.0.jar"));
        assertNull(ArtifactoryWebSession.get().getResults("copied"));
        tester.assertRenderedPage(BrowseResultsPage.class);

        browse("moved");
        clickAction("Move");
        moveOrCopyTo("search-local2");
        assertNotNull(file("search-local2", "org/b/2.0/b-2.0.jar"));
        assertNull(file("search-local", "org/b/2.0/b-2.0.jar"));
        assertFalse(ArtifactoryWebSession.get().hasResults());
    }

    @Test
    void deletesTheSavedArtifactsFromTheirRepository() {
        saved("doomed", FILES);
        browse("doomed");
        clickNode("org");
        clickNode("b");
        clickNode("2.0");
        clickNode("b-2.0.jar");
        clickAction("Delete");
        assertNull(file("search-local", "org/b/2.0/b-2.0.jar"));
        assertEquals(Set.of("search-local:org/a/1.0/a-1.0.jar", "search-local:org/a/1.0/a-1.0.pom"),
                paths(ArtifactoryWebSession.get().getResults("doomed")));

        browse("doomed");
        clickAction("DeleteSearch");
        assertNull(file("search-local", "org/a/1.0/a-1.0.jar"));
        assertNull(file("search-local", "org/a/1.0/a-1.0.pom"));
        assertNull(ArtifactoryWebSession.get().getResults("doomed"));
        assertEquals(List.of("Successfully deleted search 'doomed' content."), messages(FeedbackMessage.INFO));
    }

    @Test
    void discardsASavedSetOrAFolderOfItLeavingTheRepositoryAlone() {
        saved("kept", FILES);
        saved("dropped", "org/b/2.0/b-2.0.jar");
        browse("kept");
        clickNode("org");
        clickNode("a");
        clickAction("Discard from Results");
        assertEquals(Set.of("search-local:org/b/2.0/b-2.0.jar"), paths(ArtifactoryWebSession.get().getResults("kept")));

        browse("dropped");
        clickAction("Discard Search Results");
        assertNull(ArtifactoryWebSession.get().getResults("dropped"));
        for (String path : FILES) {
            assertNotNull(file("search-local", path), path);
        }
        assertEquals(List.of("Search result 'dropped' discarded."), messages(FeedbackMessage.INFO));
    }

    @Test
    void theSearchAddonIsBehindTheLicenceCheckAndProvidesNoResults() {
        // the licence check: without a licence the core's lookup has no add-on to answer with
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> context.getBean(AddonsManager.class).addonByType(ArtifactSearchAddon.class));
        assertEquals("Did not find default add-on for " + ArtifactSearchAddon.class, refused.getMessage());
        // just behind it: the add-on's bean, taken from the context by its own class
        SearchAddonImpl addon = context.getBean(SearchAddonImpl.class);
        assertFalse(addon.isDefault());
        assertNull(addon.getSearchResults("any", found("org/a/1.0/a-1.0.jar"), false));
    }

    @Test
    void aUserWhoMayNotDeployCannotSaveResults() {
        AuthenticationHolder.setUsername("reader");
        tester.startComponentInPage(savePanel("org/a/1.0/a-1.0.jar"));
        tester.assertDisabled("save:saveResultsForm");
        assertEquals("You do not have enough permissions to save search results.",
                ((org.talleto.webapp.wicket.page.search.ArtifactSaveSearchResultsPanel)
                        tester.getComponentFromLastRenderedPage("save")).getTooltipMessage());
    }

    @Test
    void aReaderMayOnlyDiscardASavedSet() {
        AuthenticationHolder.setUsername("reader");
        saved("read", FILES);
        browse("read");
        assertEquals(Set.of("Discard Search Results"), actions());
    }

    @Test
    void anExistingNameIsCombinedNotSavedAndAnEmptyIntersectionDropsTheSet() {
        saved("mine", "org/a/1.0/a-1.0.jar");
        tester.startComponentInPage(savePanel("org/b/2.0/b-2.0.jar"));
        tester.assertDisabled("save:saveResultsForm:saveResultsLink");
        tester.assertEnabled("save:saveResultsForm:intersectResultsLink");
        submit("mine", "intersectResultsLink");
        assertNull(ArtifactoryWebSession.get().getResults("mine"));
        assertEquals(List.of("Intersection resulted in empty set. Saved search was removed."),
                messages(FeedbackMessage.INFO));
    }

    @Test
    void theCompleteVersionSavesEveryFileOfTheFoundFilesFolder() {
        tester.startComponentInPage(savePanel("org/a/1.0/a-1.0.jar"));
        tester.newFormTester("save:saveResultsForm").setValue("resultName", "whole");
        tester.executeAjaxEvent("save:saveResultsForm:resultName", "onkeyup");
        FormTester form = tester.newFormTester("save:saveResultsForm");
        form.setValue("resultName", "whole");
        form.setValue("completeVersion", true);
        tester.executeAjaxEvent("save:saveResultsForm:saveResultsLink", "onclick");
        assertEquals(Set.of("search-local:org/a/1.0/a-1.0.jar", "search-local:org/a/1.0/a-1.0.pom"),
                paths(ArtifactoryWebSession.get().getResults("whole")));
    }
}
