/*
 * Renders the properties panels of the web UI with WicketTester against a freshly booted program
 * for each test. Each test works on two uploaded files: one.txt carries color=[red, green], and
 * props-local has a "qa" property set with a closed "status" whose only value is "passed". Tests
 * render the tree browser's properties tab, the property search, the property-set list, page and
 * dialogs, the add and edit dialogs, and the repository editor's tab. They act through Ajax clicks
 * and form values, then check both the rendered markup and the properties stored through
 * PropertiesService. The path and rowLink helpers find components in the last rendered page by id,
 * so a test must render before it calls them.
 */
package org.talleto.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.properties.PropertiesWebAddonImpl;
import org.talleto.addon.properties.config.property.PropertyCreateUpdatePanel;
import org.talleto.addon.properties.config.set.PropertySetCreateUpdatePanel;
import org.talleto.addon.properties.config.set.PropertySetsPage;
import org.talleto.addon.properties.treebrowser.add.AddMultiClosedPanel;
import org.talleto.addon.properties.treebrowser.add.AddSingleClosedPanel;
import org.talleto.addon.properties.treebrowser.add.AddSingleOpenPanel;
import org.talleto.addon.properties.treebrowser.add.AddSingleOpenPredefinedPanel;
import org.talleto.addon.properties.treebrowser.edit.EditMultiClosedPanel;
import org.talleto.addon.properties.treebrowser.edit.EditPropertyValueBasePanel;
import org.talleto.addon.properties.treebrowser.edit.EditSingleClosedPanel;
import org.talleto.addon.properties.treebrowser.edit.EditSingleOpenPanel;
import org.talleto.addon.properties.treebrowser.edit.EditSingleOpenPredefinedPanel;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.addon.properties.config.set.PropertySetsListPanel;
import org.talleto.addon.properties.search.PropertySearchPanel;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.addon.properties.treebrowser.PropertiesTabPanel;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.AuthenticationHolder;
import org.talleto.start.Boot;
import org.talleto.start.RunningProgram;
import org.talleto.start.WicketRequest;
import org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel;

/**
 * The properties panels of the web UI, built by WicketTester as the web UI builds them, with the program's beans.
 */
class PropertiesPanelsTest {

    /**
     * Not static, so each test gets its own directory and its own program.
     */
    @TempDir
    File home;

    private RunningProgram program;
    private WicketTester tester;
    private PropertiesService properties;
    private InternalRepositoryService repositories;

    @BeforeEach
    void start() throws Exception {
        java.util.Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        program = new RunningProgram(settings, "/");
        for (String path : List.of("props-local/a/one.txt", "props-local/a/two.txt")) {
            assertEquals(201, program.call("PUT", path, "content of " + path, "admin", "Content-Type: text/plain").status);
        }
        properties = program.boot().getContext().getBean(PropertiesService.class);
        repositories = program.boot().getContext().getBean(InternalRepositoryService.class);
        // Both values are stored under the one key color; the tests look for "red" and "green" in
        // the rendered tab.
        properties.addProperty(RepoPathFactory.create("props-local", "a/one.txt"), null, new Property("color"), "red",
                "green");
        // the repository's property set: "qa" with a closed "status" of one value
        Property status = new Property("status");
        status.setClosedPredefinedValues(true);
        status.getPredefinedValues().add(new PredefinedValue("passed", true));
        // With one closed value, adding qa.status needs no dialog;
        // propertiesTabShowsAndAddsAnItemsProperties depends on that.
        repositories.localOrCachedRepoDescriptorByKey("props-local").addPropertySet(new PropertySet("qa", status));
        // The tester is built from this program's context, so the panels' beans are this program's
        // beans.
        tester = WicketRequest.tester(program.boot().getContext());
    }

    @AfterEach
    void stop() throws Exception {
        // The tester is destroyed before the program it draws beans from is closed.
        AuthenticationHolder.clear();
        tester.destroy();
        program.close();
    }

    /**
     * The tree browser with an item's properties tab, as the browse page shows it.
     */
    public static class Browser extends TreeBrowsePanel implements IMarkupResourceStreamProvider {
        /**
         * A tree browser that always stays on its root node, plus the properties tab for one item
         * and the modal handler that the add dialogs open in, so the dialogs appear at
         * browser:modal:content.
         */
        public Browser(String id, ItemInfo item) {
            super(id, new org.talleto.webapp.wicket.actionable.tree.DefaultTreeSelection() {
                // The empty default path selects the root.
                @Override
                public String getDefaultSelectionTreePath() {
                    return "";
                }

                // Returning the parent node means every path lookup stays on the root.
                @Override
                public org.talleto.webapp.wicket.actionable.tree.ActionableItemTreeNode getNodeAt(
                        org.talleto.webapp.wicket.actionable.tree.ActionableItemTreeNode parentNode, String path) {
                    return parentNode;
                }
            });
            add(new PropertiesTabPanel("properties", item));
            add(new ModalHandler("modal"));
        }

        @Override
        public org.talleto.webapp.actionable.model.HierarchicActionableItem getRoot() {
            return new org.talleto.addon.search.actionable.model.searchtree.GlobalSearchActionableItem();
        }

        /**
         * Inline markup with a tag for each wicket:id this panel renders, so the panel needs no
         * markup file of its own.
         */
        @Override
        public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
            return new StringResourceStream("<wicket:panel><div wicket:id=\"tree\"></div>"
                    + "<div wicket:id=\"nodePanelContainer\"><div wicket:id=\"nodePanel\"></div></div>"
                    + "<div wicket:id=\"properties\"></div><div wicket:id=\"modal\"></div></wicket:panel>");
        }
    }

    /**
     * Depth-first visit of the last rendered page that stops at the first component with this id;
     * if ids repeat, the first one visited wins. It fails the test when nothing is found.
     */
    private String path(String id) {
        Component found = tester.getLastRenderedPage().visitChildren(Component.class,
                (IVisitor<Component, Component>) (component, visit) -> {
                    if (id.equals(component.getId())) {
                        visit.stop(component);
                    }
                });
        assertNotNull(found, id);
        return found.getPageRelativePath();
    }

    /**
     * The link of that id in the row of the named property set or property.
     */
    private String rowLink(String id, String name) {
        // For each component, climbs its enclosing repeater rows until one whose model object
        // prints as the name; only a component with the wanted id inside such a row is taken. For
        // example, rowLink("edit", "stage") finds the edit link in the stage row, even when that
        // row is nested inside the release set's row.
        Component found = tester.getLastRenderedPage().visitChildren(Component.class,
                (IVisitor<Component, Component>) (component, visit) -> {
                    org.apache.wicket.markup.repeater.Item<?> row = component.findParent(
                            org.apache.wicket.markup.repeater.Item.class);
                    while (row != null && !name.equals(String.valueOf(row.getDefaultModelObject()))) {
                        row = row.findParent(org.apache.wicket.markup.repeater.Item.class);
                    }
                    if (id.equals(component.getId()) && row != null) {
                        visit.stop(component);
                    }
                });
        assertNotNull(found, id + " of " + name);
        return found.getPageRelativePath();
    }

    /**
     * closed limits a property to its predefined values, and multiple allows more than one value
     * to be chosen.
     */
    private static Property property(String name, boolean closed, boolean multiple, String... values) {
        Property property = new Property(name);
        property.setClosedPredefinedValues(closed);
        property.setMultipleChoice(multiple);
        for (String value : values) {
            property.getPredefinedValues().add(new PredefinedValue(value, false));
        }
        return property;
    }

    @Test
    void propertiesTabShowsAndAddsAnItemsProperties() {
        RepoPath one = RepoPathFactory.create("props-local", "a/one.txt");
        AuthenticationHolder.setUsername("deployer");
        tester.startComponentInPage(new Browser("browser", repositories.getItemInfo(one)));
        String page = tester.getLastResponseAsString();
        // The tab already lists color with its values from setup.
        assertTrue(page.contains(">color<") && page.contains("red"), page);

        // a closed property of one value is added at once
        DropDownChoice<?> combo = (DropDownChoice<?>) tester.getComponentFromLastRenderedPage(
                path("allowedSetsComboBox"));
        // The parameter is the option's index in the choices, which Wicket's default choice
        // renderer uses as the submitted value, so "qa.status" is chosen by where it stands in the
        // list.
        tester.getRequest().setParameter(combo.getInputName(), String.valueOf(combo.getChoices().indexOf("qa.status")));
        tester.executeAjaxEvent(path("add"), "onclick");
        // The single closed value "passed" is stored without a dialog opening.
        assertEquals("[passed]", properties.getProperties(one).get("qa.status").toString());
        // The Ajax answer re-renders the node panel container.
        assertTrue(tester.getLastResponseAsString().contains("nodePanelContainer"));

        // the web add-on's own calls
        PropertiesWebAddonImpl web = program.boot().getContext().getBean(PropertiesWebAddonImpl.class);
        web.removeProperties(one, "color");
        assertFalse(properties.getProperties(one).containsKey("color"));
    }

    @Test
    void aUserWhoMayNotAnnotateGetsNoAddControls() {
        AuthenticationHolder.setUsername("nobody");
        tester.startComponentInPage(new Browser("browser", repositories.getItemInfo(
                RepoPathFactory.create("props-local", "a/one.txt"))));
        // Without the right to annotate, the set selector for adding is not rendered, but the
        // existing values still are.
        assertFalse(tester.getLastResponseAsString().contains("allowedSetsComboBox"));
        assertTrue(tester.getLastResponseAsString().contains("green"));
    }

    @Test
    void propertySearchFindsItemsByAProperty() {
        RepoPath two = RepoPathFactory.create("props-local", "a/two.txt");
        // Stored under the set "artifactory", so the key becomes artifactory.licenses.
        properties.addProperty(two, new PropertySet("artifactory"), new Property("licenses"), "GPL");
        AuthenticationHolder.setUsername("deployer");
        PropertySearchPanel panel = new PropertySearchPanel(null, "search");
        tester.startComponentInPage(panel);
        // nothing to search for yet: refused
        tester.executeAjaxEvent(path("submit"), "onclick");
        // Submitting before any key/value pair is added gives this error and leaves the results
        // empty.
        assertEquals("[Please add at least one property key/value(s) to search for.]",
                tester.getMessages(FeedbackMessage.ERROR).toString());
        assertTrue(panel.getResults().isEmpty());

        // the global set's artifactory.licenses, any value
        DropDownChoice<?> keys = (DropDownChoice<?>) tester.getComponentFromLastRenderedPage(path("propertyComboBox"));
        tester.getRequest().setParameter(keys.getInputName(),
                String.valueOf(keys.getChoices().indexOf("artifactory.licenses")));
        // the licence typed in as a pattern (the property has no predefined values)
        tester.getRequest().setParameter(((DropDownChoice<?>) tester.getComponentFromLastRenderedPage(
                path("valueComboBox"))).getInputName(), "G*L");
        tester.executeAjaxEvent(path("add"), "onclick");
        // Adding builds the expression as key:pattern.
        assertEquals("artifactory.licenses:G*L", panel.getSearchExpression());
        tester.executeAjaxEvent(path("submit"), "onclick");
        // Only two.txt carries artifactory.licenses, so it is the only hit.
        assertEquals(List.of("two.txt"), panel.getResults().stream().map(result -> result.getDisplayName())
                .collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void propertySetsAreListedAndDeletedFromTheCentralConfiguration() {
        CentralConfigService config = program.boot().getContext().getBean(CentralConfigService.class);
        MutableCentralConfigDescriptor descriptor = config.getMutableDescriptor();
        descriptor.addPropertySet(new PropertySet("release", new Property("stage")));
        // The set has to be saved and reloaded before the list panel can show it.
        config.saveEditedDescriptorAndReload(descriptor);

        tester.startComponentInPage(new PropertySetsListPanel("sets"));
        assertTrue(tester.getLastResponseAsString().contains(">release<"), tester.getLastResponseAsString());
        // The second argument makes the click an Ajax click.
        tester.clickLink(rowLink("delete", "release"), true);
        assertFalse(config.getMutableDescriptor().isPropertySetExists("release"));
    }

    @Test
    void theAddDialogsOfferThePropertysValuesAndAddTheChosenOne() {
        RepoPath one = RepoPathFactory.create("props-local", "a/one.txt");
        // One property per dialog type: os is open with predefined values, arch is closed with
        // multiple choice, note has no predefined values, and stage is closed with a single
        // choice.
        repositories.localOrCachedRepoDescriptorByKey("props-local").addPropertySet(new PropertySet("build",
                property("os", false, false, "linux", "windows"), property("arch", true, true, "x86", "arm"),
                new Property("note"), property("stage", true, false, "dev", "prod")));
        AuthenticationHolder.setUsername("deployer");
        tester.startComponentInPage(new Browser("browser", repositories.getItemInfo(one)));
        DropDownChoice<?> combo = (DropDownChoice<?>) tester.getComponentFromLastRenderedPage(
                path("allowedSetsComboBox"));
        // Each row pairs a "set.property" choice with the dialog class it must open and a text
        // that dialog must show.
        Object[][] dialogs = {{"build.os", AddSingleOpenPredefinedPanel.class, "windows"},
                {"build.arch", AddMultiClosedPanel.class, "arm"}, {"build.note", AddSingleOpenPanel.class, "editor"},
                {"build.stage", AddSingleClosedPanel.class, "prod"}};
        for (Object[] dialog : dialogs) {
            tester.getRequest().setParameter(combo.getInputName(), String.valueOf(combo.getChoices().indexOf(dialog[0])));
            tester.executeAjaxEvent(path("add"), "onclick");
            // The modal's content is replaced by each add, so after the loop it holds the last
            // dialog, build.stage's single closed one.
            assertEquals(dialog[1], tester.getComponentFromLastRenderedPage("browser:modal:content").getClass());
            assertTrue(tester.getLastResponseAsString().contains((String) dialog[2]), tester.getLastResponseAsString());
        }
        // the closed property's dialog: "prod" chosen and added
        DropDownChoice<?> values = (DropDownChoice<?>) tester.getComponentFromLastRenderedPage(
                "browser:modal:content:form:border:border_body:propertySelect");
        // Index 1 of stage's values dev, prod is prod.
        tester.getRequest().setParameter(values.getInputName(), "1");
        tester.executeAjaxEvent("browser:modal:content:add", "onclick");
        assertEquals("[prod]", properties.getProperties(one).get("build.stage").toString());
    }

    @Test
    void theEditDialogsShowTheValuesAndSaveTheEdit() {
        RepoPath one = RepoPathFactory.create("props-local", "a/one.txt");
        PropertySet build = new PropertySet("build", property("os", false, false, "linux", "windows"),
                property("arch", true, true, "x86", "arm"), property("stage", true, false, "dev", "prod"));
        java.util.List<String[]> refreshed = new java.util.ArrayList<>();
        // Records each value array passed to the refresh callback, so the test can check what the
        // edit reports.
        EditValueButtonRefreshBehavior refresh = (values, target) -> refreshed.add(values);
        // the multiple choice's dialog, handed out by the web add-on
        tester.startComponentInPage(program.boot().getContext().getBean(PropertiesWebAddonImpl.class)
                .getEditPropertyPanel(refresh, new PropertyItem(build, build.getProperty("arch"), one),
                        List.of(new PredefinedValue("arm", false))));
        // Both predefined values are offered as options, not only the current arm.
        tester.assertContains(">x86</option>");
        tester.assertContains(">arm</option>");
        // The closed single dialog still offers dev while prod is current.
        tester.startComponentInPage(new EditSingleClosedPanel(refresh, new PropertyItem(build,
                build.getProperty("stage"), one), new PredefinedValue("prod", false)));
        tester.assertContains(">dev</option>");
        tester.startComponentInPage(new EditSingleOpenPredefinedPanel(refresh, new PropertyItem(build,
                build.getProperty("os"), one), new PredefinedValue("windows", false)));
        tester.assertContains(">windows</option>");
        // an open property's dialog: its values edited to one
        tester.startComponentInPage(new EditSingleOpenPanel(refresh, new PropertyItem(new Property("color"), one),
                "red; green"));
        tester.assertContains("red; green");
        FormTester form = tester.newFormTester("content:form");
        form.setValue("propertyEditor:editor", "blue");
        tester.executeAjaxEvent("content:form:edit", "onclick");
        // Saving "blue" replaces both earlier values, and the callback gets blue as its first
        // value.
        assertEquals("[blue]", properties.getProperties(one).get("color").toString());
        assertEquals("blue", refreshed.get(0)[0]);
    }

    @Test
    void theEditDialogsSavedUnchangedKeepTheCurrentValuesNotTheDefaults() {
        RepoPath one = RepoPathFactory.create("props-local", "a/one.txt");
        PropertySet build = new PropertySet("build", property("os", false, false, "linux", "windows"),
                property("stage", true, false, "dev", "prod"), property("arch", true, true, "x86", "arm"));
        // Makes the first predefined value of each property its default: linux, dev and x86.
        build.getProperties().forEach(p -> p.getPredefinedValues().get(0).setDefaultValue(true));
        EditValueButtonRefreshBehavior refresh = (values, target) -> { };
        // Each dialog opens with a current value that differs from the default and is saved
        // without changes.
        for (EditPropertyValueBasePanel dialog : List.of(new EditSingleOpenPredefinedPanel(refresh,
                        new PropertyItem(build, build.getProperty("os"), one), new PredefinedValue("windows", false)),
                new EditSingleClosedPanel(refresh, new PropertyItem(build, build.getProperty("stage"), one),
                        new PredefinedValue("prod", false)),
                new EditMultiClosedPanel(refresh, new PropertyItem(build, build.getProperty("arch"), one),
                        new java.util.ArrayList<>(List.of(new PredefinedValue("arm", false)))))) {
            tester.startComponentInPage(dialog);
            // All three dialogs share the same component path, so one click path saves each in
            // turn.
            tester.executeAjaxEvent("content:form:edit", "onclick");
        }
        org.talleto.md.Properties stored = properties.getProperties(one);
        // Saved unchanged, each keeps its current value (windows, prod, arm) and not the defaults
        // set above.
        assertEquals("[windows] [prod] [arm]", stored.get("build.os") + " " + stored.get("build.stage") + " "
                + stored.get("build.arch"));
    }

    @Test
    void aPropertySetIsCreatedFromItsDialogAndAPropertyShownInItsOwn() {
        CentralConfigService config = program.boot().getContext().getBean(CentralConfigService.class);
        MutableCentralConfigDescriptor descriptor = config.getMutableDescriptor();
        descriptor.addPropertySet(new PropertySet("release", property("stage", true, false, "dev", "prod")));
        config.saveEditedDescriptorAndReload(descriptor);

        tester.startPage(PropertySetsPage.class);
        tester.clickLink(rowLink("edit", "release"), true);
        // The edit dialog is a subclass of the set panel, hence the check on the superclass.
        assertEquals(PropertySetCreateUpdatePanel.class, tester.getComponentFromLastRenderedPage(
                "modalHandler:content").getClass().getSuperclass());
        tester.assertContains("value=\"release\"");
        // The stage row is nested inside the release set's dialog; its edit link opens the
        // property panel itself.
        tester.clickLink(rowLink("edit", "stage"), true);
        assertEquals(PropertyCreateUpdatePanel.class,
                tester.getComponentFromLastRenderedPage("modalHandler:content").getClass());
        tester.assertContains("value=\"prod\"");

        tester.startPage(PropertySetsPage.class);
        // The new link opens an empty set dialog; only the name is filled in before submitting.
        tester.clickLink("listPanel:new", true);
        FormTester form = tester.newFormTester("modalHandler:content:form");
        form.setValue("propertySetBorder:propertySetBorder_body:name", "deploy");
        tester.executeAjaxEvent("modalHandler:content:form:submit", "onclick");
        assertTrue(config.getMutableDescriptor().isPropertySetExists("deploy"));
    }

    @Test
    void theRepositoryEditorsTabOffersThePropertySets() {
        // The tab's panel is taken under the id "sets" and offers each given set as an option.
        tester.startComponentInPage(program.boot().getContext().getBean(PropertiesWebAddonImpl.class)
                .getRepoConfigPropertySetsTab("Property Sets", repositories.localOrCachedRepoDescriptorByKey(
                        "props-local"), List.of(new PropertySet("qa"), new PropertySet("release")))
                .getPanel("sets"));
        tester.assertContains(">qa</option>");
        tester.assertContains(">release</option>");
    }

    @Test
    void theRepositoryEditorsTabSavesTheChosenPropertySets() {
        org.talleto.descriptor.repo.LocalRepoDescriptor repo = repositories.localOrCachedRepoDescriptorByKey(
                "props-local");
        // The panel is wrapped in a form so that FormTester can submit its selection.
        org.apache.wicket.markup.html.form.Form<Void> form = new org.apache.wicket.markup.html.form.Form<>("form");
        form.add(program.boot().getContext().getBean(PropertiesWebAddonImpl.class).getRepoConfigPropertySetsTab(
                "Property Sets", repo, List.of(new PropertySet("qa"), new PropertySet("release"))).getPanel("sets"));
        tester.startComponentInPage(form, org.apache.wicket.markup.Markup.of(
                "<form wicket:id=\"form\"><div wicket:id=\"sets\"></div></form>"));
        FormTester submit = tester.newFormTester("form");
        // Index 1 is release, and true replaces the current selection.
        submit.selectMultiple("sets:propertySets", new int[]{1}, true);
        submit.submit();
        // The qa set given to props-local in setup is replaced, leaving only [release].
        assertEquals("[release]", repo.getPropertySets().toString());
    }
}
