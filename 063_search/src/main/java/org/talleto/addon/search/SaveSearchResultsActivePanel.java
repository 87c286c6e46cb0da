/*
 * A Wicket panel for managing saved search results. It stores the current search results in the
 * web session under a typed name, or merges, subtracts or intersects them with a set already saved
 * under that name. Each of the four submit links first encodes the name and then looks it up in
 * the session. It then either reports an error or builds a full artifact list from the unlimited
 * search and applies it. updateState decides which links are enabled, and getSearchResults chooses
 * between the panel's own model list and a fresh limitless search.
 */
package org.talleto.addon.search;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.talleto.addon.AddonType;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.search.actionable.model.searchtree.SearchTreeHierarchyBuilder;
import org.talleto.addon.wicket.SearchAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.search.ItemSearchResult;
import org.talleto.api.search.SavedSearchResults;
import org.talleto.common.wicket.component.combobox.TriggerHappyComboBox;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.panel.feedback.UnescapedFeedbackMessage;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;
import org.talleto.webapp.wicket.page.search.ArtifactSaveSearchResultsPanel;
import org.talleto.webapp.wicket.page.search.LimitlessCapableSearcher;

public class SaveSearchResultsActivePanel<T extends ItemSearchResult> extends ArtifactSaveSearchResultsPanel {

    /**
     * Re-runs the search without the result limit, so that saving and combining use every match
     * and not only the page shown. It is called only when the model list is non-empty.
     */
    private LimitlessCapableSearcher limitlessCapableSearcher;

    public SaveSearchResultsActivePanel(String id, IModel model, AddonType requestingAddon,
            LimitlessCapableSearcher limitlessCapableSearcher) {
        super(id, model, requestingAddon);
        this.limitlessCapableSearcher = limitlessCapableSearcher;
    }

    @Override
    protected Component newResultCombo(String id) {
        // Define a combo which allows freeform input.
        PropertyModel<List<String>> choices = new PropertyModel(this, "searchNameChoices");
        // The value model reads and writes the panel property whose name equals the component id,
        // so the id passed in must match a property of this panel. The choices come from the
        // searchNameChoices property each time they are read.
        Component searchNameField = new TriggerHappyComboBox(id, new PropertyModel(this, id), choices);
        // Set default objects
        List<String> nameChoices = getSearchNameChoices();
        // The first existing saved name becomes the default; with no saved searches the field
        // starts as an empty string, which keeps every link disabled in updateState.
        if (!nameChoices.isEmpty()) {
            searchNameField.setDefaultModelObject(nameChoices.get(0));
        } else {
            searchNameField.setDefaultModelObject("");
        }
        // Update the link enablement state when the result name is typed or selected
        searchNameField.add(new UpdateStateBehavior("onkeyup"));
        // Both events are needed because typing fires keyup while picking from the list fires
        // change, and either can flip a name between new and existing.
        searchNameField.add(new UpdateStateBehavior("onchange"));
        return searchNameField;
    }

    /**
     * Empty body, so nothing runs at this superclass hook in this panel.
     */
    @Override
    protected void postInit() {

    }

    /**
     * These factory overrides supply the inner links below, which all share the panel's
     * resultName, model and completeVersion.
     */
    @Override
    protected TitledAjaxSubmitLink createSubtractResultsLink(String id, String title) {
        return new SubtractResultsLink(id, title);
    }

    @Override
    protected AddResultsLink createAddResultsLink(String id, String title) {
        return new AddResultsLink(id, title);
    }

    @Override
    protected SaveResultsLink createSaveResultsLink(String id, String title) {
        return new SaveResultsLink(id, title);
    }

    @Override
    protected Component createIntersectResultsLink(String id, String title) {
        return new IntersectResultsLink(id, title);
    }

    private class SaveResultsLink extends TitledAjaxSubmitLink {
        private SaveResultsLink(String id, String title) {
            super(id, title);
        }

        @SuppressWarnings({"unchecked"})
        protected void onSubmit(final AjaxRequestTarget target, Form form) {
            // The name is encoded before it is read, so the session lookup, the stored set and the
            // link in the message all use the encoded form.
            encodeResultName();
            String searchName = resultName;
            // An existing set is never overwritten here; with an existing name the user has to use
            // add, subtract or intersect instead.
            if (ArtifactoryWebSession.get().getResults(searchName) != null) {
                //Check for an existing search with this name
                error(String.format("A search result named '%s' already exists.", searchName));
            } else {
                // Passing false fetches the limitless results whenever the model list is
                // non-empty.
                List<T> results = getSearchResults(false);
                SavedSearchResults searchResults = SearchTreeHierarchyBuilder.buildFullArtifactsList(
                        searchName, results, completeVersion);
                //Store the search results in the session
                ArtifactoryWebSession.get().setResults(searchResults);
                // The message is rendered without escaping so that the anchor works, which is why
                // both the link and the name are HTML-escaped here.
                info(new UnescapedFeedbackMessage(String.format(
                        "Search results saved as <a href=\"%s\">'%s'</a>.",
                        StringEscapeUtils.escapeHtml(getSearchResultsLink(resultName)),
                        StringEscapeUtils.escapeHtml(resultName))));
                // After saving, the name exists in the session, so this disables the save link and
                // enables the other three.
                updateState();
                target.add(SaveSearchResultsActivePanel.this);
            }
            // Runs on both branches, so either the error or the info message is shown.
            AjaxUtils.refreshFeedback(target);
        }
    }

    private class AddResultsLink extends TitledAjaxSubmitLink {

        private AddResultsLink(String id, String title) {
            super(id, title);
        }

        @SuppressWarnings({"unchecked"})
        protected void onSubmit(final AjaxRequestTarget target, Form form) {
            encodeResultName();
            SavedSearchResults savedSearchResults = ArtifactoryWebSession.get().getResults(resultName);
            if (savedSearchResults == null) {
                //No saved search results with this name
                error(String.format("No existing search result named '%s' was found.", resultName));
            } else {
                // The merge is applied to the object returned by the session, and nothing is
                // stored back afterwards.
                mergeSearchResults(savedSearchResults);
                info(new UnescapedFeedbackMessage(String.format("Successfully added results to <a href=\"%s\">'%s'</a>.",
                        StringEscapeUtils.escapeHtml(getSearchResultsLink(resultName)),
                        StringEscapeUtils.escapeHtml(resultName))));
                target.add(SaveSearchResultsActivePanel.this);
            }
            AjaxUtils.refreshFeedback(target);
        }

        @SuppressWarnings({"unchecked"})
        private void mergeSearchResults(SavedSearchResults savedSearchResults) {
            List<T> results = getSearchResults(false);
            SavedSearchResults newSearchResults =
                    SearchTreeHierarchyBuilder.buildFullArtifactsList("temp", results, completeVersion);
            savedSearchResults.merge(newSearchResults);
        }
    }

    private class SubtractResultsLink extends TitledAjaxSubmitLink {

        private SubtractResultsLink(String id, String title) {
            super(id, title);
        }

        @SuppressWarnings({"unchecked"})
        protected void onSubmit(final AjaxRequestTarget target, Form form) {
            encodeResultName();
            String savedSearchName = resultName;
            SavedSearchResults savedSearchResults = ArtifactoryWebSession.get().getResults(savedSearchName);
            if (savedSearchResults == null) {
                //No saved search results with this name
                error(String.format("No existing search result named '%s' was found.", resultName));
            } else {
                subtractSearchResults(savedSearchResults);
                // When subtraction removes every item, the set is dropped from the session, and
                // the message carries no link because there is no longer a page to point to.
                if (savedSearchResults.getResults().isEmpty()) {
                    ArtifactoryWebSession.get().removeResult(savedSearchName);
                    String message = new StringBuilder().append("Successfully subtracted search results").toString();
                    info(message);
                } else {
                    info(new UnescapedFeedbackMessage(
                            String.format("Search results successfully subtracted from <a href=\"%s\">'%s'</a>.",
                                    StringEscapeUtils.escapeHtml(getSearchResultsLink(resultName)),
                                    StringEscapeUtils.escapeHtml(resultName))));
                }
                // Re-evaluates the links; if the set was just removed, the name no longer exists,
                // so save becomes enabled again.
                updateState();
                target.add(SaveSearchResultsActivePanel.this);
            }
            AjaxUtils.refreshFeedback(target);
        }

        @SuppressWarnings({"unchecked"})
        private void subtractSearchResults(SavedSearchResults savedSearchResults) {
            List<T> results = getSearchResults(false);
            SavedSearchResults newSearchResults =
                    SearchTreeHierarchyBuilder.buildFullArtifactsList("temp", results, completeVersion);
            savedSearchResults.subtract(newSearchResults);
        }
    }

    private class IntersectResultsLink extends TitledAjaxSubmitLink {

        private IntersectResultsLink(String id, String title) {
            super(id, title);
        }

        @SuppressWarnings({"unchecked"})
        protected void onSubmit(final AjaxRequestTarget target, Form form) {
            encodeResultName();
            String savedSearchName = resultName;
            SavedSearchResults savedSearchResults = ArtifactoryWebSession.get().getResults(savedSearchName);
            if (savedSearchResults == null) {
                //No saved search results with this name
                error(String.format("No existing search result named '%s' was found.", resultName));
            } else {
                intersectSearchResults(savedSearchResults);
                // An empty intersection is handled like an empty subtraction: the session entry is
                // removed and the name becomes free for saving.
                if (savedSearchResults.getResults().isEmpty()) {
                    //If there are no more common items remove this search from the session
                    ArtifactoryWebSession.get().removeResult(savedSearchName);
                    info("Intersection resulted in empty set. Saved search was removed.");
                } else {
                    info(new UnescapedFeedbackMessage(
                            String.format("Search results successfully intersected with <a href=\"%s\">'%s'</a>.",
                                    StringEscapeUtils.escapeHtml(getSearchResultsLink(resultName)),
                                    StringEscapeUtils.escapeHtml(resultName))));
                }
                updateState();
                target.add(SaveSearchResultsActivePanel.this);
            }
            AjaxUtils.refreshFeedback(target);
        }

        @SuppressWarnings({"unchecked"})
        private void intersectSearchResults(SavedSearchResults savedSearchResults) {
            List<T> results = getSearchResults(false);
            SavedSearchResults currentSearchResults =
                    SearchTreeHierarchyBuilder.buildFullArtifactsList("temp", results, completeVersion);
            // Only items present in both sets stay in the saved one; for example, saved {a, b, c}
            // intersected with current {b, d} leaves {b}.
            savedSearchResults.intersect(currentSearchResults);
        }
    }

    private String getSearchResultsLink(String resultName) {
        // Looks up the search addon through the addons manager bean and asks it for the absolute
        // page path of the named result set.
        SearchAddon addon = ContextHelper.get().beanForType(AddonsManager.class).addonByType(SearchAddon.class);
        return addon.getSearchResultsPageAbsolutePath(resultName);
    }

    /**
     * Example: with deploy permission, one file in the results and the name "builds" already
     * saved, save is disabled and add, subtract and intersect are enabled; with an empty name all
     * four are disabled.
     */
    public void updateState() {
        //Is there a valid name
        boolean validName = StringUtils.isNotEmpty(resultName);
        //Are there files in the results
        boolean anyResults = hasFilesInSearchResults();
        //Has deploy rights to any path?
        boolean saveAllowed = authorizationService.hasPermission(ArtifactoryPermission.DEPLOY);
        //The link is acive only if the name is valid, there are results and the user has permissions
        boolean enabled = validName && anyResults && saveAllowed;
        //Check if a saved search with this name already exists
        boolean nameExist = ArtifactoryWebSession.get().getResultNames().contains(resultName);

        // The panel-wide state ignores the name, so only missing permission or missing file
        // results disable everything; the tooltip below explains which of the two applies.
        setAllEnable(saveAllowed && anyResults);

        // Permission is checked first, so a user without deploy rights sees that reason even when
        // the results are also empty.
        if (!saveAllowed) {
            setTooltipMessage("You do not have enough permissions to save search results.");
        } else if (!anyResults) {
            setTooltipMessage("You need to have non-empty search results in order to manage search results.");
        } else {
            setTooltipMessage(null);
        }
        // Relies on the component ids from the superclass markup; if any id changes, get returns
        // null and the calls below fail.
        MarkupContainer form = (MarkupContainer) get("saveResultsForm");
        Component saveResultsLink = form.get("saveResultsLink");
        Component addResultsLink = form.get("addResultsLink");
        Component subtractResultsLink = form.get("subtractResultsLink");
        Component intersectResultsLink = form.get("intersectResultsLink");
        //If the name exist enable the edit, else the save
        saveResultsLink.setEnabled(!nameExist && enabled);
        // Save and the three editing links are mutually exclusive, and nameExist decides which
        // side is enabled.
        addResultsLink.setEnabled(nameExist && enabled);
        subtractResultsLink.setEnabled(nameExist && enabled);
        intersectResultsLink.setEnabled(nameExist && enabled);
    }

    private boolean hasFilesInSearchResults() {
        // Uses the limited model list, so checking the state never triggers a limitless search.
        List<T> results = getSearchResults(true);
        for (T result : results) {
            // Returns at the first non-folder; a list made only of folders, or an empty list,
            // gives false.
            if (!result.getItemInfo().isFolder()) {
                return true;
            }
        }
        return false;
    }

    private List<T> getSearchResults(boolean limitSearchResults) {
        List<T> results = (List<T>) getDefaultModelObject();
        // A null model is treated as no results.
        if (results == null) {
            results = Collections.emptyList();
        }
        // A limitless search runs only when the caller asks for it and there are results; an empty
        // list is returned as is, so an empty search is never repeated.
        if (!limitSearchResults && !results.isEmpty()) {
            results = limitlessCapableSearcher.searchLimitlessArtifacts();
        }
        return results;
    }
}
