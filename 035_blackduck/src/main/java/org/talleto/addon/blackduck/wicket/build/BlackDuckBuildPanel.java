/*
 * Builds the governance view for one build: application info, a scope selector, and license and
 * vulnerability sub-panels, all fed from one list of request infos. The constructor reads the app
 * name, version, default scopes and published-artifacts flag from the build's governance
 * properties, then decides whether the panel is online; it goes offline when the web add-on's
 * integration is disabled or no app name exists, and buildAppInfo can also switch it offline on an
 * unexpected failure. While online, refresh asks the application service to merge the build's
 * request infos and filters them by the selected scopes; the filtered list then feeds both
 * sub-panels and the approved-artifact marking. Scope changes re-filter the last merged list
 * without another service call, and refreshTarget re-renders everything through Ajax.
 */
package org.talleto.addon.blackduck.wicket.build;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.service.BlackDuckApplicationService;
import org.talleto.addon.blackduck.service.impl.BlackDuckApplicationInfo;
import org.talleto.addon.blackduck.service.impl.BlackDuckRequestInfo;
import org.talleto.addon.blackduck.service.impl.BlackDuckRequestInfoBuilders;
import org.talleto.addon.blackduck.wicket.build.info.BlackDuckApplicationInfoPanel;
import org.talleto.addon.blackduck.wicket.build.licenses.BlackDuckApplicationLicensesPanel;
import org.talleto.addon.blackduck.wicket.build.scopes.BuildScopePanel;
import org.talleto.addon.blackduck.wicket.build.vulnerabilities.BlackDuckBuildVulnerabilitiesPanel;
import org.talleto.addon.blackduck.wicket.config.ExternalProvidersConfigurationPage;
import org.talleto.addon.wicket.BlackDuckWebAddon;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.component.border.fieldset.FieldSetBorder;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.panel.feedback.UnescapedFeedbackMessage;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.SetEnableVisitor;
import org.talleto.common.wicket.util.WicketUtils;
import org.jalrenor.build.api.BlackDuckProperties;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Governance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlackDuckBuildPanel extends Panel {

    private static final Logger log = LoggerFactory.getLogger(BlackDuckBuildPanel.class);
    @SpringBean
    private BlackDuckApplicationService blackDuckApplicationService;

    @SpringBean
    private BlackDuckRequestInfoBuilders blackDuckRequestInfoBuilders;
    @SpringBean
    private AddonsManager addonsManager;
    @SpringBean
    private AuthorizationService authorizationService;

    /**
     * Computed once in the constructor and left empty when offline; it is the input to every merge
     * in refresh.
     */
    private final Collection<BlackDuckRequestInfo> buildRequests;
    private String appName;
    private String appVersion;
    /**
     * Starts true and is only ever cleared; once false, refresh skips all service calls and the
     * sub-panels' controls are disabled.
     */
    private boolean online = true;

    private BlackDuckApplicationInfo appInfo;
    /**
     * Kept alongside the filtered list so a scope change can re-filter without asking the service
     * again; both start empty so an offline refresh hands the sub-panels empty lists.
     */
    private List<BlackDuckRequestInfo> mergedRequestInfos = Lists.newArrayList();
    private List<BlackDuckRequestInfo> filteredRequestInfos = Lists.newArrayList();
    // sub-panels
    private BuildScopePanel scopePanel;
    private BlackDuckApplicationInfoPanel applicationInfoPanel;
    private BlackDuckApplicationLicensesPanel licensesPanel;
    private BlackDuckBuildVulnerabilitiesPanel vulnerabilitiesPanel;

    public BlackDuckBuildPanel(String id, final Build build) {

        super(id);

        long startTime = System.currentTimeMillis();

        setOutputMarkupId(true);

        boolean defaultIncludePublished = false;
        Set<String> defaultSelectedScopes = null;
        Governance governance = build.getGovernance();
        if (governance != null) {
            BlackDuckProperties blackDuckProperties = governance.getBlackDuckProperties();
            if (blackDuckProperties != null) {
                this.appName = blackDuckProperties.getAppName();
                this.appVersion = blackDuckProperties.getAppVersion();
                defaultIncludePublished = blackDuckProperties.isIncludePublishedArtifacts();
                // Scopes are split on commas or single spaces, e.g. "compile, runtime" gives
                // "compile", "", "runtime", and omitEmptyStrings drops the empty piece to leave
                // {compile, runtime}; a blank value yields null, meaning no default selection.
                defaultSelectedScopes = StringUtils.isNotBlank(blackDuckProperties.getScopes()) ?
                        Sets.newHashSet(Splitter.on(Pattern.compile(",| ")).omitEmptyStrings().trimResults()
                                .split(blackDuckProperties.getScopes())) : null;
            }
        }

        log.debug("BlackDuckBuildPanel start [" + appName + ":" + appVersion + "]");

        BlackDuckWebAddon blackDuckWebAddon = addonsManager.addonByType(BlackDuckWebAddon.class);
        boolean enableIntegration = blackDuckWebAddon.isEnableIntegration();
        if (!enableIntegration) {
            this.online = false;
            // The message is unescaped so the configuration link renders as HTML; only admins get
            // the link appended.
            warn(new UnescapedFeedbackMessage("Governance integration is not enabled." + (
                    authorizationService.isAdmin() ?
                            " Check the configuration on the <a href=\"" +
                                    WicketUtils.absoluteMountPathForPage(ExternalProvidersConfigurationPage.class) +
                                    "\">Black Duck</a> tab." : "")));
            AjaxUtils.refreshFeedback();
        } else if (appName == null) {
            this.online = false;
            String msg = "No Code Center application name or version found for this build.";
            log.debug(msg);
            warn(msg);
            AjaxUtils.refreshFeedback();
        }

        if (this.online) {
            // Populate the build component infos
            this.buildRequests = blackDuckRequestInfoBuilders.buildRequestInfos(build);
        } else {
            this.buildRequests = Lists.newArrayList();
        }

        // Called before the sub-panels exist, so it must not touch them; it may also clear online.
        this.appInfo = buildAppInfo();

        Form<String> form = new SecureForm<>("form");
        FieldSetBorder appBorder = new FieldSetBorder("appBorder");
        form.add(appBorder);

        // Application info
        applicationInfoPanel = new BlackDuckApplicationInfoPanel("applicationInfoPanel", appInfo);
        applicationInfoPanel.setOutputMarkupId(true);
        appBorder.add(applicationInfoPanel);

        // The fourth argument is true exactly when default scopes were configured.
        scopePanel = new BuildScopePanel("scopes", build, defaultIncludePublished, defaultSelectedScopes != null,
                defaultSelectedScopes) {
            @Override
            protected void updateModelInPanel(AjaxRequestTarget target, Set<String> selectedScopes) {
                onScopeChange(target, selectedScopes);
            }
        };
        form.add(scopePanel);

        licensesPanel = new BlackDuckApplicationLicensesPanel("applicationLicensesPanel", build, this);
        form.add(licensesPanel);
        vulnerabilitiesPanel = new BlackDuckBuildVulnerabilitiesPanel("vulnerabilitiesPanel");
        form.add(vulnerabilitiesPanel);
        add(form);

        // Must run after the scope, licenses and vulnerabilities panels are created, since refresh
        // reads from and writes to all three.
        refresh();

        if (!this.online) {
            // Offline, every control inside the three sub-panels is disabled so no action can
            // trigger a service call.
            scopePanel.visitChildren(new SetEnableVisitor(false));
            licensesPanel.visitChildren(new SetEnableVisitor(false));
            vulnerabilitiesPanel.visitChildren(new SetEnableVisitor(false));
        }

        long duration = System.currentTimeMillis() - startTime;
        log.debug("BlackDuckBuildPanel init took " + duration + " [" + appName + ":" + appVersion + "]");
    }

    /**
     * Updates both sub-panels and the approval marks; while online it first fetches fresh data,
     * otherwise it reuses the current filtered list (empty if never filled).
     */
    public void refresh() {
        if (this.online) {
            try {
                // A missing info is rebuilt in full; an existing one only has its approval status
                // refreshed.
                if (appInfo == null) {
                    appInfo = buildAppInfo();
                } else {
                    appInfo.setApprovalStatus(
                            blackDuckApplicationService.getApplicationApprovalStatus(appName, appVersion));
                }
                // update license confirmation status and vulnerabilities
                mergedRequestInfos = blackDuckApplicationService
                        .buildMergedRequestInfos(appName, appVersion, buildRequests, true);

                filteredRequestInfos = blackDuckRequestInfoBuilders.filter(mergedRequestInfos,
                        scopePanel.getSelectedScopes(), scopePanel.isIncludePublishedArtifacts());
            } catch (Exception e) {
                // Adds the user-facing error only once, so repeated failures don't stack identical
                // messages; the previous filtered list stays in use.
                if (!hasErrorMessage()) {
                    error("Could not refresh Code Center application " + appName + " : " + appVersion);
                }
                log.error("Could not refresh Code Center application " + appName + " : " + appVersion,
                        e.getMessage());
                log.warn("Could not refresh Code Center application " + appName + " : " + appVersion, e);
            }
        }

        // Runs whether or not the fetch succeeded, so the sub-panels always reflect the latest
        // filtered list.
        licensesPanel.refreshModel(filteredRequestInfos);
        vulnerabilitiesPanel.refreshModel(filteredRequestInfos);
        blackDuckApplicationService.markApprovedArtifacts(appInfo, filteredRequestInfos);
    }

    public void refreshTarget(AjaxRequestTarget target) {
        // The receiver is evaluated before the argument, so the old panel is replaced and the
        // field then points to the new one built from the current appInfo.
        applicationInfoPanel
                .replaceWith(applicationInfoPanel = new BlackDuckApplicationInfoPanel("applicationInfoPanel", appInfo));
        applicationInfoPanel.setOutputMarkupId(true);
        target.add(applicationInfoPanel);

        licensesPanel.refreshView(target);

        vulnerabilitiesPanel.refreshView(target);
        AjaxUtils.refreshFeedback(target);

    }

    /**
     * Takes the scopes from the callback but the published-artifacts flag from the panel, then
     * reuses the cached merged list.
     */
    private void onScopeChange(AjaxRequestTarget target, Set<String> selectedScopes) {
        filteredRequestInfos = blackDuckRequestInfoBuilders.filter(mergedRequestInfos, selectedScopes,
                scopePanel.isIncludePublishedArtifacts());

        licensesPanel.refreshModel(filteredRequestInfos);
        vulnerabilitiesPanel.refreshModel(filteredRequestInfos);
        refreshTarget(target);
    }

    /**
     * A provider error keeps the panel online with a name-and-version-only info; any other
     * exception switches the panel offline and leaves appInfo as it was. Either way the result is
     * assigned to the field and is never null.
     */
    private BlackDuckApplicationInfo buildAppInfo() {
        if (this.online) {
            try {
                appInfo = blackDuckApplicationService.getApplicationInfo(appName, appVersion);
            } catch (ComponentProviderException e) {
                appInfo = new BlackDuckApplicationInfo(appName, appVersion);
                if (!hasErrorMessage()) {
                    error("Could not get Code Center application " + appName + " : " + appVersion);
                }
                log.error("Could not get Code Center application " + appName + " : " + appVersion, e);
            } catch (Exception e) {
                online = false;
                error("Could not connect to Code Center. " +
                        "Check the logs and the configuration in the Admin tab.");
                log.error("Could not connect to Code Center." +
                        " Check the logs and the configuration in the Admin tab.");
                AjaxUtils.refreshFeedback();
            }
        }
        // For example, when offline with no earlier info, this creates a bare info from appName
        // and appVersion, either of which may be null.
        return appInfo == null ?
                appInfo = new BlackDuckApplicationInfo(appName, appVersion) : appInfo;
    }
}
