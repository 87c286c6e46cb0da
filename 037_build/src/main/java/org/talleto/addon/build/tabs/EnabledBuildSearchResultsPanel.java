/*
 * Renders the save-search-results controls for one build. It lets a user store the build's
 * published artifacts and/or dependencies in the web session under a name, or merge, subtract or
 * intersect them into a result already stored there. Each of the four AJAX links first normalizes
 * resultName through encodeResultName, then builds a temporary SavedSearchResults from the
 * selected checkboxes, then reports the outcome through feedback messages. updateState enables
 * save only for a new name and the other three links only for an existing one. It runs after the
 * session's set of result names changes and on each throttled keystroke in the name combo.
 */
package org.talleto.addon.build.tabs;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.time.Duration;
import org.talleto.addon.AddonType;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.wicket.BuildAddon;
import org.talleto.addon.wicket.SearchAddon;
import org.talleto.api.search.SavedSearchResults;
import org.talleto.build.ArtifactoryBuildArtifact;
import org.talleto.build.BuildServiceUtils;
import org.talleto.common.wicket.ajax.NoAjaxIndicatorDecorator;
import org.talleto.common.wicket.component.combobox.ComboBox;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.panel.feedback.UnescapedFeedbackMessage;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.fs.FileInfo;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;
import org.talleto.webapp.wicket.page.build.tabs.BuildSearchResultsPanel;
import org.jalrenor.build.api.Build;

import static java.lang.String.format;

public class EnabledBuildSearchResultsPanel extends BuildSearchResultsPanel {

    /**
     * Injected by Wicket's Spring integration; it supplies both the SearchAddon used for result
     * links and the BuildAddon that provides the build's file infos.
     */
    @SpringBean
    protected AddonsManager addonsManager;

    public EnabledBuildSearchResultsPanel(AddonType requestingAddon, Build build) {
        super(requestingAddon, build);
    }

    @Override
    protected Component newResultCombo(String id) {
        // The PropertyModel binds the combo to this panel's property named by id, so the entered
        // text lands in a panel field; the existing names offered come from getSearchNameChoices.
        ComboBox searchNameField = new ComboBox(id, new PropertyModel(this, id), getSearchNameChoices());
        // The suggested name is the build name and number joined by a dash, e.g. build "app" with
        // number "42" gives "app-42".
        String defaultResultName = build.getName() + "-" + build.getNumber();
        // Written through the PropertyModel, so the panel property holds this default before the
        // user types anything.
        searchNameField.setDefaultModelObject(defaultResultName);
        // Keyup refreshes the link states while typing, and change covers picking an existing name
        // from the list; both go through the throttled UpdateStateBehavior.
        searchNameField.add(new UpdateStateBehavior("onkeyup"));
        searchNameField.add(new UpdateStateBehavior("onchange"));

        return searchNameField;
    }

    @Override
    protected void postInit() {
    }

    @Override
    protected Component createSaveResultsLink(String id, String title) {
        return new TitledAjaxSubmitLink(id, title) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                // encodeResultName runs first so the duplicate check, the stored name and the link
                // all use the value it leaves in resultName.
                EnabledBuildSearchResultsPanel.this.encodeResultName();
                String searchName = EnabledBuildSearchResultsPanel.this.resultName;
                // A name already in the session is rejected with an error; nothing is stored and
                // only the feedback is refreshed, not the panel.
                if (ArtifactoryWebSession.get().getResults(searchName) != null) {
                    error(format("A search result named '%s' already exists.", searchName));
                } else {
                    SavedSearchResults searchResults = createCurrentResultsSaveList(searchName);
                    // Empty when neither checkbox is selected or the selected kinds yield no file
                    // infos.
                    if (searchResults.isEmpty()) {
                        warn("No search results were saved - No published artifacts or dependencies found.");
                    } else {
                        // Stored under searchName, so updateState below sees the name as existing
                        // and disables save while enabling add, subtract and intersect.
                        ArtifactoryWebSession.get().setResults(searchResults);
                        info(new UnescapedFeedbackMessage(format("Search results saved as <a href=\"%s\">'%s'</a>.",
                                getSearchResultsLink(EnabledBuildSearchResultsPanel.this.resultName), EnabledBuildSearchResultsPanel.this.resultName)));
                        updateState();
                    }
                    target.add(EnabledBuildSearchResultsPanel.this);
                }
                // Runs on every path, including the error and warning branches, so the messages
                // always reach the page.
                AjaxUtils.refreshFeedback(target);
            }
        };
    }

    @Override
    protected Component createAddResultsLink(String id, String title) {
        return new TitledAjaxSubmitLink(id, title) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                // Same normalization as save; the lookup must use the value encodeResultName
                // leaves in resultName.
                EnabledBuildSearchResultsPanel.this.encodeResultName();
                SavedSearchResults existingSearchResults =
                        ArtifactoryWebSession.get().getResults(EnabledBuildSearchResultsPanel.this.resultName);
                if (existingSearchResults == null) {
                    error(format("No existing search result named '%s' was found.", EnabledBuildSearchResultsPanel.this.resultName));
                } else {
                    // The temporary list's name is never stored; it only serves as the argument to
                    // merge.
                    SavedSearchResults searchResults = createCurrentResultsSaveList("toMerge");
                    if (searchResults.isEmpty()) {
                        warn("No search results were merged - No published artifacts or dependencies found.");
                    } else {
                        // Merges into the session-held instance; the set of names is unchanged, so
                        // no updateState call follows.
                        existingSearchResults.merge(searchResults);
                        info(new UnescapedFeedbackMessage(format("Successfully add results to stash",
                                getSearchResultsLink(EnabledBuildSearchResultsPanel.this.resultName), EnabledBuildSearchResultsPanel.this.resultName)));
                    }
                    // Re-rendered after both the warning and the merge branches, but not when the
                    // name was missing.
                    target.add(EnabledBuildSearchResultsPanel.this);
                }
                AjaxUtils.refreshFeedback(target);
            }
        };
    }

    @Override
    protected Component createSubtractResultsLink(String id, String title) {
        return new TitledAjaxSubmitLink(id, title) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                EnabledBuildSearchResultsPanel.this.encodeResultName();
                String savedSearchName = EnabledBuildSearchResultsPanel.this.resultName;
                SavedSearchResults savedSearchResults = ArtifactoryWebSession.get().getResults(savedSearchName);
                if (savedSearchResults == null) {
                    error(format("No existing search result named '%s' was found.", EnabledBuildSearchResultsPanel.this.resultName));
                } else {
                    // Same temporary-list pattern as add; only the stored result named by
                    // resultName is changed.
                    SavedSearchResults resultsToSubtract = createCurrentResultsSaveList("toSubtract");
                    if (resultsToSubtract.isEmpty()) {
                        warn("No search results were subtracted - No published artifacts or dependencies found.");
                    } else {
                        savedSearchResults.subtract(resultsToSubtract);
                        // A non-empty remainder stays in the session under the same name.
                        if (!savedSearchResults.isEmpty()) {
                            info(new UnescapedFeedbackMessage(format("Successfully subtracted search results",
                                    getSearchResultsLink(EnabledBuildSearchResultsPanel.this.resultName), EnabledBuildSearchResultsPanel.this.resultName)));
                        } else {
                            // An empty remainder removes the entry, so the name no longer exists;
                            // updateState then turns save back on and add, subtract and intersect
                            // off.
                            ArtifactoryWebSession.get().removeResult(savedSearchName);
                            String message = new StringBuilder()
                                    .append("Successfully subtracted search results")
                                    .toString();
                            info(message);
                            updateState();
                        }
                        // Here the panel is re-rendered only after an actual subtraction, not
                        // after the empty-selection warning.
                        target.add(EnabledBuildSearchResultsPanel.this);
                    }
                }
                AjaxUtils.refreshFeedback(target);
            }
        };
    }

    @Override
    protected Component createIntersectResultsLink(String id, String title) {
        return new TitledAjaxSubmitLink(id, title) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                EnabledBuildSearchResultsPanel.this.encodeResultName();
                String savedSearchName = EnabledBuildSearchResultsPanel.this.resultName;
                SavedSearchResults savedSearchResults = ArtifactoryWebSession.get().getResults(savedSearchName);
                if (savedSearchResults == null) {

                    error(format("No existing search result named '%s' was found.", EnabledBuildSearchResultsPanel.this.resultName));
                } else {

                    SavedSearchResults resultsToIntersect = createCurrentResultsSaveList("toIntersect");
                    if (resultsToIntersect.isEmpty()) {
                        warn("No search results were intersected - No published artifacts or dependencies found.");
                    } else {
                        // Keeps in the stored result only what the intersection with the current
                        // build's files leaves; as with subtract, an empty outcome deletes the
                        // entry.
                        savedSearchResults.intersect(resultsToIntersect);
                        if (!savedSearchResults.isEmpty()) {
                            info(new UnescapedFeedbackMessage(format(
                                    "Search results successfully subtracted from <a href=\"%s\">'%s'</a>.",
                                    getSearchResultsLink(EnabledBuildSearchResultsPanel.this.resultName), EnabledBuildSearchResultsPanel.this.resultName)));
                        } else {
                            // Removing the name frees it again, which the following updateState
                            // reflects in the link states.
                            ArtifactoryWebSession.get().removeResult(savedSearchName);
                            info("Intersection resulted in empty set. Saved search was removed.");
                            updateState();
                        }
                        target.add(EnabledBuildSearchResultsPanel.this);
                    }
                }
                AjaxUtils.refreshFeedback(target);
            }
        };
    }

    @Override
    public void updateState() {
        // enabled needs both a non-empty name and DEPLOY permission, while nameExist picks between
        // save and the other three links. Example: with DEPLOY and "app-42" already in the
        // session, save is disabled and add, subtract and intersect are enabled; with an empty
        // name all four links and both checkboxes are disabled.
        boolean validName = StringUtils.isNotEmpty(resultName);
        boolean saveAllowed = authorizationService.hasPermission(ArtifactoryPermission.DEPLOY);
        boolean enabled = validName && saveAllowed;
        boolean nameExist = ArtifactoryWebSession.get().getResultNames().contains(resultName);

        // setAllEnable runs before the per-component calls below, so those calls decide the final
        // state of the six named components.
        setAllEnable(saveAllowed);
        if (!saveAllowed) {
            setTooltipMessage("You do not have enough permissions to save search results.");
        } else {
            setTooltipMessage(null);
        }

        // Components are fetched by their wicket ids inside saveResultsForm; if any id changes in
        // the markup or base panel, the lookup returns null and the setEnabled call fails.
        MarkupContainer form = (MarkupContainer) get("saveResultsForm");
        Component saveResultsLink = form.get("saveResultsLink");
        Component addResultsLink = form.get("addResultsLink");
        Component subtractResultsLink = form.get("subtractResultsLink");
        Component intersectResultsLink = form.get("intersectResultsLink");
        Component artifactsCheckbox = form.get("artifacts");
        Component dependenciesCheckbox = form.get("dependencies");

        saveResultsLink.setEnabled((!nameExist) && enabled);
        addResultsLink.setEnabled(nameExist && enabled);
        subtractResultsLink.setEnabled(nameExist && enabled);
        intersectResultsLink.setEnabled(nameExist && enabled);
        artifactsCheckbox.setEnabled(enabled);
        dependenciesCheckbox.setEnabled(enabled);
    }

    /**
     * Asks the SearchAddon for the absolute page path of the named result, which is embedded in
     * the unescaped feedback link.
     */
    private String getSearchResultsLink(String resultName) {
        return addonsManager.addonByType(SearchAddon.class).getSearchResultsPageAbsolutePath(resultName);
    }

    /**
     * Creates a saved search results instance with the artifacts and/or dependencies that were selected.
     *
     * @param searchName The name of the search result
     */
    private SavedSearchResults createCurrentResultsSaveList(String searchName) {
        // Starts empty; with both flags false it stays empty, which every caller reports as a
        // warning.
        SavedSearchResults results = new SavedSearchResults(searchName, null);
        if (artifacts) {
            results.addAll(getArtifactFileInfo());
        }

        if (dependencies) {
            results.addAll(getDependencyFileInfo());
        }

        return results;
    }

    /**
     * Returns the list of FileInfo objects formed with the checksums of the build's build artifacts.
     */
    private List<FileInfo> getArtifactFileInfo() {
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);
        Set<ArtifactoryBuildArtifact> infos = buildAddon.getBuildArtifactsFileInfosWithFallback(build);
        // Uses the fallback variant of the artifact lookup and passes the converted list through
        // filterOutNullFileInfos, so the result can hold fewer entries than the build has
        // artifacts.
        return Lists.newArrayList(BuildServiceUtils.filterOutNullFileInfos(BuildServiceUtils.toFileInfoList(infos)));
    }

    /**
     * Returns the list of FileInfo objects of the build's dependencies, limited to the selected scopes if any exist.
     */
    private List<FileInfo> getDependencyFileInfo() {
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);

        // With an empty scopes collection null is passed as the scope argument; otherwise
        // selectedScopes is passed.
        if (scopes.isEmpty()) {
            return Lists.newArrayList(buildAddon.getBuildDependencyFileInfos(build, null));
        } else {
            return Lists.newArrayList(buildAddon.getBuildDependencyFileInfos(build, selectedScopes));
        }
    }

    /**
     * AJAX behavior attached to the name combo for one event; it recomputes the link and checkbox
     * states and re-renders just those six components.
     */
    private class UpdateStateBehavior extends AjaxFormComponentUpdatingBehavior {

        public UpdateStateBehavior(String event) {
            super(event);
            // Requests for the same event within 0.4 seconds are throttled into one, so fast
            // typing does not send a request per key.
            setThrottleDelay(Duration.seconds(0.4));
        }

        @Override
        protected void onUpdate(AjaxRequestTarget target) {
            // updateState must run before the components are added to the target, so the
            // re-rendered markup carries the new enabled flags.
            updateState();
            MarkupContainer form = (MarkupContainer) get("saveResultsForm");
            Component saveResultsLink = form.get("saveResultsLink");
            Component addResultsLink = form.get("addResultsLink");
            Component subtractResultsLink = form.get("subtractResultsLink");
            Component intersectResultsLink = form.get("intersectResultsLink");
            Component artifactsCheckbox = form.get("artifacts");
            Component dependenciesCheckbox = form.get("dependencies");

            // Only these six components are re-rendered, not the whole panel, so the combo being
            // typed into is not replaced.
            target.add(addResultsLink);
            target.add(subtractResultsLink);
            target.add(intersectResultsLink);
            target.add(saveResultsLink);
            target.add(artifactsCheckbox);
            target.add(dependenciesCheckbox);
        }

        @Override
        protected IAjaxCallDecorator getAjaxCallDecorator() {
            // Uses NoAjaxIndicatorDecorator for these keystroke-driven calls.
            return new NoAjaxIndicatorDecorator();
        }
    }
}
