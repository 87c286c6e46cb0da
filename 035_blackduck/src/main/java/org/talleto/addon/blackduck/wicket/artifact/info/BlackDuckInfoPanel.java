/*
 * Builds the governance view of one artifact: component name, version, catalog link, homepage,
 * description, licenses and a vulnerability table, plus an inline editor for overriding the
 * component ID. The constructor decides whether integration is on, fetches the component info
 * through the service, and falls back to a placeholder when nothing is found. Warnings and errors
 * are collected in a single feedback label. Editing stores the new ID as a property on the
 * artifact and then replaces the whole panel with a freshly constructed one, which repeats the
 * fetch. The info, componentLink and editComponent fields are shared with these Ajax callbacks.
 */
package org.talleto.addon.blackduck.wicket.artifact.info;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.ws.WebServiceException;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.ajax.markup.html.AjaxEditableLabel;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.generic.model.ExternalComponentInfo;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.addon.blackduck.service.BlackDuckService;
import org.talleto.addon.blackduck.service.impl.BlackDuckConnectionProvider;
import org.talleto.addon.blackduck.service.impl.BlackDuckPropertiesHelper;
import org.talleto.addon.blackduck.wicket.build.vulnerabilities.BlackDuckBuildVulnerabilitiesPanel;
import org.talleto.addon.blackduck.wicket.build.vulnerabilities.BlackDuckVulnerabilityView;
import org.talleto.addon.blackduck.wicket.config.ExternalProvidersConfigurationPage;
import org.talleto.addon.license.service.LicensesService;
import org.talleto.addon.wicket.BlackDuckWebAddon;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.component.LabeledValue;
import org.talleto.common.wicket.component.border.fieldset.FieldSetBorder;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.panel.feedback.UnescapedFeedbackMessage;
import org.talleto.common.wicket.component.table.groupable.GroupableTable;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays the Black Duck governance information of an artifact.
 */
public class BlackDuckInfoPanel extends Panel {

    private static final Logger log = LoggerFactory.getLogger(BlackDuckInfoPanel.class);

    /**
     * Passed to the vulnerabilities table as its row limit.
     */
    private static final int MAX_ROWS = 25;

    @SpringBean
    private BlackDuckService blackDuckService;

    @SpringBean
    private LicensesService licensesService;

    @SpringBean
    private BlackDuckPropertiesHelper blackDuckPropertiesHelper;

    @SpringBean
    private BlackDuckConnectionProvider blackDuckConnectionProvider;

    @SpringBean
    private AuthorizationService authorizationService;

    @SpringBean
    private AddonsManager addonsManager;

    /**
     * Placeholder used as the component name, the component ID and the single license entry when
     * nothing is known; the constructor compares the ID against the same text to disable the link.
     */
    public static final String N_A = "Not Found";

    private final RepoAwareActionableItem repoItem;
    private final RepoPath repoPath;

    /**
     * Read once from the addon when the panel is built; a refreshed panel reads it again.
     */
    private boolean online;

    /**
     * Never null after construction, because buildComponentInfo substitutes an empty or not-found
     * object.
     */
    private ExternalComponentInfo info;

    private ExternalLink componentLink;

    private AjaxEditableLabel<String> editComponent;

    /**
     * Single label that accumulates every warn and error text through message; it stays hidden
     * until the first one.
     */
    private org.apache.wicket.markup.html.basic.Label feedback;

    public BlackDuckInfoPanel(String id, RepoAwareActionableItem repoItem) {
        super(id);
        this.repoItem = repoItem;
        this.repoPath = repoItem.getRepoPath();
        // Needed so that doRefresh can re-render this panel through Ajax by its markup id.
        setOutputMarkupId(true);

        Form form = new SecureForm("blackduckInfoForm");
        add(form);

        // Created before any warning or the info lookup, because message writes into this label.
        feedback = new Label("feedback", "");
        feedback.setVisible(false);
        form.add(feedback);

        BlackDuckWebAddon blackDuckWebAddon = addonsManager.addonByType(BlackDuckWebAddon.class);
        // Must be set before buildComponentInfo, which branches on it.
        online = blackDuckWebAddon.isEnableIntegration();
        if (!online) {
            log.warn("Governance integration is not enabled. Check the configuration on the Admin tab to enable.");
            // This call takes a feedback message object rather than a String, so it goes to
            // Wicket's feedback system instead of the private warn; the link to the admin page is
            // added only for administrators.
            warn(new UnescapedFeedbackMessage("Governance integration is not enabled." +
                    (authorizationService.isAdmin() ?
                            new StringBuilder(" Check the configuration on the <a href=\"")
                                    .append(WicketUtils.absoluteMountPathForPage(ExternalProvidersConfigurationPage.class))
                                    .append("\">Black Duck</a>").append(" tab.").toString() : "")));
        }

        // build component info object from BD
        info = buildComponentInfo();

        // display info in fields
        FieldSetBorder infoBorder = new FieldSetBorder("infoBorder");
        form.add(infoBorder);

        infoBorder.add(new Label("componentName", info.getName()));
        infoBorder.add(new Label("componentVersion", info.getVersion()));

        componentLink = createComponentLink("componentLink", info);
        infoBorder.add(componentLink);

        HelpBubble editComponentHelpBubble = new HelpBubble("componentLink.help",
                new ResourceModel("componentLink.help"));
        infoBorder.add(editComponentHelpBubble);

        editComponent = createEditComponent("editComponent");
        infoBorder.add(editComponent);

        TitledAjaxLink editComponentLink = createEditComponentLink("editComponentLink");
        infoBorder.add(editComponentLink);

        infoBorder.add(new ExternalLink("homepageLink", info.getHomepage(), info.getHomepage()));
        // The description is cut by truncate to 200 characters plus an ellipsis.
        infoBorder.add(new LabeledValue("description", truncate(info.getDescription(), 200)));

        FieldSetBorder licenseBorder = new FieldSetBorder("licenseBorder");
        form.add(licenseBorder);

        LabeledValue licenseLabel = new LabeledValue("license", "License: ");
        licenseBorder.add(licenseLabel);
        WebMarkupContainer licensesListView = createLicensesListView(info.getLicenses());
        licenseBorder.add(licensesListView);

        FieldSetBorder vulnerabilityBorder = new FieldSetBorder("vulnerabilitiesBorder");
        form.add(vulnerabilityBorder);

        // The columns come from the build vulnerabilities panel with false as the argument, and
        // the rows are the info's vulnerabilities, each tagged with the component name.
        GroupableTable<BlackDuckVulnerabilityView> vulnerabilitiesTable = new GroupableTable<BlackDuckVulnerabilityView>(
                "vulnerabilitiesTable",
                BlackDuckBuildVulnerabilitiesPanel.getColumns(false),
                BlackDuckBuildVulnerabilitiesPanel.getDataProvider(buildViewModel(info)), MAX_ROWS) {

            /**
             * Override isGroupExpanded(Item) to always return true
             */
            @Override
            public boolean isGroupExpanded(Item<BlackDuckVulnerabilityView> groupRowItem) {
                // Groups never collapse, so every vulnerability row is rendered.
                return true;
            }
        };

        vulnerabilityBorder.add(vulnerabilitiesTable);

        // handleComponentNotFound sets this ID when no component-ID property exists, so the link,
        // labelled with that text, is disabled.
        if ("Not Found".equals(info.getComponentId())) {
            // disable the link if the component was not found in Black Duck
            componentLink.setEnabled(false);
        }

        if (!online) {
            // When integration is off, the edit controls are hidden regardless of permissions.
            editComponent.setVisible(false);
            editComponentLink.setVisible(false);
            editComponentHelpBubble.setVisible(false);
        }
    }

    private void warn(String message) {
        message(message);
        // Each warn adds another style append to the label, while message appends the text itself.
        feedback.add(new AttributeAppender("style", "background-color: #FFF7A2; color: #cc9900"));
    }

    private void error(String message) {
        message(message);
    }

    /**
     * Append error message and make warning visible.
     *
     * @param message The error message to display
     */
    private void message(String message) {
        // Texts are concatenated with a leading space: starting from an empty model, warn("A") and
        // then error("B") yield " A B".
        feedback.setDefaultModel(Model.of(feedback.getDefaultModelObject() + " " + message));
        feedback.setVisible(true);
    }

    private TitledAjaxLink createEditComponentLink(String id) {
        TitledAjaxLink link = new TitledAjaxLink(id, "Edit") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                // Swaps the static link for the editor, preloading it with the current component
                // ID, which may be an external ID or a catalog ID; both components are added to
                // the target so that the swap is rendered.
                componentLink.setVisible(false);
                editComponent.setVisible(true);

                // Reload the component id (it might be externalId or componentId)
                editComponent.setDefaultModel(Model.of(info.getComponentId()));
                // Open the editor
                editComponent.onEdit(target);
                target.add(componentLink, editComponent);
            }

            @Override
            protected void onComponentTag(ComponentTag tag) {
                super.onComponentTag(tag);
                // Removes the class attribute from the link's tag.
                tag.remove("class");
            }
        };

        // do not display edit for users with no annotate/read-write permissions
        if (!authorizationService.canDeployToLocalRepository() || !authorizationService.canAnnotate(repoPath)) {
            // Editing writes properties on the artifact, so it is offered only to users who can
            // both deploy to a local repository and annotate this path.
            link.setVisible(false);
        }

        return link;
    }

    private AjaxEditableLabel<String> createEditComponent(String id) {
        // The initial model is a single space; the Edit link replaces it with the current ID
        // before editing starts.
        AjaxEditableLabel<String> componentChange = new AjaxEditableLabel<String>(id, Model.of(" ")) {
            @Override
            protected void onSubmit(AjaxRequestTarget target) {
                String editedId = (String) getDefaultModelObject();
                String idFromInfo = info.getComponentId();
                // A new ID counts only when it is non-blank and, after trimming, different from
                // the current one; it then replaces the stored component-ID property with an
                // external-ID property and rebuilds the panel.
                if (StringUtils.isNotBlank(editedId) && (StringUtils.isBlank(idFromInfo) ||
                        !editedId.trim().equals(idFromInfo))) {
                    blackDuckPropertiesHelper.clearComponentIdProperty(repoPath);
                    blackDuckPropertiesHelper.setComponentExternalIdProperty(repoPath, editedId.trim());
                    doRefresh(target);
                    // info posts a Wicket feedback message rather than writing into the feedback
                    // label.
                    info("External Component ID changed successfully to " + editedId.trim());
                } else {
                    // no new ID was entered: clear a previously set ID, otherwise just refresh
                    if (editedId != null && StringUtils.isNotBlank(idFromInfo)) {
                        blackDuckPropertiesHelper.clearComponentIdProperty(repoPath);
                        doRefresh(target);
                        info("External Component ID was successfully cleared");
                    } else {
                        doRefresh(target);
                    }
                }
            }
        };
        componentChange.setOutputMarkupId(true);
        return componentChange;
    }

    private void doRefresh(AjaxRequestTarget target) {
        // replace this panel with a newly built one to refresh its content
        BlackDuckInfoPanel panel = BlackDuckInfoPanel.this;
        // The new panel reuses this panel's id and repository item, so its constructor reads the
        // just-written properties and queries the service again.
        BlackDuckInfoPanel newPanel = new BlackDuckInfoPanel(panel.getId(), repoItem);
        panel.replaceWith(newPanel);
        target.add(newPanel);
    }

    private List<BlackDuckVulnerabilityView> buildViewModel(ExternalComponentInfo info) {
        List<ExternalComponentVulnerability> vulnerabilityList = info.getVulnerabilities();
        return buildViewModel(info.getName(), vulnerabilityList);
    }

    private List<BlackDuckVulnerabilityView> buildViewModel(String name,
            List<ExternalComponentVulnerability> vulnerabilityList) {
        List<BlackDuckVulnerabilityView> vulnerabilities = Lists.newArrayList();
        // A null vulnerability list yields an empty list, so the table always gets a non-null
        // model.
        if (vulnerabilityList != null) {
            for (ExternalComponentVulnerability vulnerability : vulnerabilityList) {
                vulnerabilities.add(new BlackDuckVulnerabilityView(vulnerability, name));
            }
            return vulnerabilities;
        }
        return vulnerabilities;
    }

    /**
     * @param id   {@link String}
     * @param info {@link ExternalComponentInfo}
     * @return An {@link ExternalLink} to the component
     */
    private ExternalLink createComponentLink(String id, ExternalComponentInfo info) {
        // The href depends only on the name and version; the label shows the component ID, or a
        // fixed text when the ID is blank.
        String href = blackDuckConnectionProvider.buildComponentLink(info.getName(), info.getVersion());
        String label = info.getComponentId();
        if (org.apache.commons.lang.StringUtils.isBlank(label)) {
            label = "Not found in catalog";
        }
        ExternalLink externalLink = new ExternalLink(id, href, label);
        externalLink.setOutputMarkupId(true);

        return externalLink;
    }

    /**
     * build and populate list view model
     *
     * @param licenses a list of licence strings
     * @return {@link org.apache.wicket.markup.html.list.ListView}
     */
    private WebMarkupContainer createLicensesListView(final List<String> licenses) {
        // The placeholder is added to the caller's own list when that list is empty; the list view
        // works on a copy.
        if (licenses.isEmpty()) {
            licenses.add(N_A);
        }
        ListView<String> listView = new ListView<String>("licensesListView", Lists.newArrayList(licenses)) {

            @Override
            protected void populateItem(ListItem<String> licensesList) {
                String licenseName = licensesList.getModelObject();
                // The placeholder is shown as plain text rather than as a link.
                if (licenseName.equals(N_A)) {
                    licensesList.add(new Label("licensesLink", N_A));
                } else {
                    String url;
                    try {
                        url = blackDuckConnectionProvider.buildLicenseLink(licenseName);
                        ExternalLink linkComponent = new ExternalLink("licensesLink", url, licenseName);
                        licensesList.add(linkComponent);
                    } catch (Exception e) {
                        log.warn("Could not connect to Black Duck server", e);
                    }
                }
                org.apache.wicket.markup.html.basic.Label comma = new Label("commaLabel", ", ");
                // A comma follows every entry but the last: with three licenses, indices 0 and 1
                // show it and index 2 does not, since 2 < 2 is false.
                boolean hasMoreLicenses = licensesList.getIndex() < getModelObject().size() - 1;
                comma.setVisible(hasMoreLicenses);
                licensesList.add(comma);
            }
        };

        listView.setOutputMarkupId(true);
        return listView;
    }

    @SuppressWarnings("ConstantConditions")
    private ExternalComponentInfo buildComponentInfo() {
        ExternalComponentInfo info = null;

        // When offline, an empty info object is used; because it is non-null, it skips the
        // not-found handling below.
        if (online) {
            try {
                info = getComponentInfoAndWarnIfNeeded();
            } catch (Exception e) {
                // A WebServiceException is treated as a connection problem, while any other
                // failure reports its own message; both leave info null.
                if (e instanceof WebServiceException) {
                    handleConnectionError(e);
                } else {
                    handleBDSdkError(e);
                }
            }
        } else {
            info = new ExternalComponentInfo();
        }

        // if componentInfo is null at this point then it has to be Not Found
        if (info == null) {
            // Reached when the service returned null or the lookup threw.
            info = handleComponentNotFound();
        }
        return info;
    }

    private ExternalComponentInfo getComponentInfoAndWarnIfNeeded() throws ComponentProviderException {
        ExternalComponentInfo info = blackDuckService.getExternalComponentInfo(repoPath);

        // if id manually edited add warning
        if (info != null) {
            // A non-catalog result warns about the knowledge-base fallback; only a catalog result
            // is checked for a manually set external ID.
            if (!info.isCatalogComponent()) {
                warn("Could not find artifact in Catalog. Information displayed from Knowledge base component.");
            } else if (blackDuckPropertiesHelper.getComponentExternalIdFromProperty(repoPath) != null) {
                warn("Component ID overridden by manual edit to " + info.getComponentId());
            }
        }
        return info;
    }

    private ExternalComponentInfo handleComponentNotFound() {
        ExternalComponentInfo info = new ExternalComponentInfo();
        info.setName(N_A);

        String componentId = blackDuckPropertiesHelper.getComponentIdFromProperty(repoPath);
        // With a stored component-ID property, the placeholder keeps that ID and only warns;
        // without one, the ID is the placeholder text and an error is reported.
        if (componentId != null) {
            info.setComponentId(componentId);
            info.setDescription("A component with the ID " + componentId + " was not found.");
            warn("No Component was found with ID " + componentId + ".");
        } else {
            info.setComponentId(N_A);
            info.setDescription("No component found for " + repoPath.getName());

            error("No component found for " + repoPath.getName() + ".");
        }

        return info;
    }

    private void handleBDSdkError(Exception e) {
        String msg = "Error getting component info";
        log.debug(msg, e);
        // The exception message is shown to the user, while the stack trace goes only to the debug
        // log.
        error(msg + ": " + e.getMessage());
    }

    private void handleConnectionError(Exception e) {
        String msg = "Could not connect to Black Duck Code Center. Check the configuration on the Admin tab.";
        log.debug(msg, e);
        error(msg);
    }

    public static String truncate(String description, int max) {
        // Strings of up to max + 3 characters are left as they are: with max 200, a 203-character
        // text is unchanged, and a 204-character one becomes its first 200 characters plus "...".
        // Null is returned unchanged.
        if (description != null && description.length() > max + 3) {
            description = description.substring(0, max) + "...";
        }
        return description;
    }

}
