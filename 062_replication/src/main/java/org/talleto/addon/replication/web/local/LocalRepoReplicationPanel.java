/*
 * Adds the local-repository fields to a replication form: target URL, proxy choice, username,
 * password and socket timeout, all placed in the configuration container passed in. The central
 * config descriptor held by the panel supplies the proxy list and the default proxy. A Run Now
 * button replaces the placeholder hook; it looks up the replication addon through the Spring
 * context, schedules an immediate local replication, and reports the outcome as feedback messages.
 * The button is shown only once the repository exists.
 */
package org.talleto.addon.replication.web.local;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.addon.replication.web.RepoReplicationBaseModalPanel;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonStyleModel;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.spring.InternalContextHelper;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.util.validation.UriValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A panel that represents the UI for creating new replication or updating existing replication. Depending on the
 * underlying modal panel.
 *
 */
public class LocalRepoReplicationPanel extends RepoReplicationBaseModalPanel<LocalReplicationDescriptor> {
    private static final Logger log = LoggerFactory.getLogger(LocalRepoReplicationPanel.class);

    protected TextField<String> url;
    protected TextField<String> username;
    protected TextField<Integer> socketTimeoutMillis;

    private MutableCentralConfigDescriptor mutableDescriptor;

    /**
     * Constructor.
     *
     * @param panelId               markup id
     * @param repoDescriptor        parent repository descriptor
     * @param replicationDescriptor replication descriptor for local repository
     * @param mutableDescriptor     central config descriptor
     * @param action                action enum
     */
    public LocalRepoReplicationPanel(String panelId, LocalRepoDescriptor repoDescriptor,
            LocalReplicationDescriptor replicationDescriptor, MutableCentralConfigDescriptor mutableDescriptor,
            CreateUpdateAction action) {
        super(panelId, replicationDescriptor, repoDescriptor, action, mutableDescriptor);
        // Set before construct() runs, so the proxy list and default proxy are available to
        // anything construct() reaches.
        this.mutableDescriptor = mutableDescriptor;
        construct();
        add(new CssClass("local-repo-replication-config"));
    }

    @Override
    protected void addExtraComponentsToBorder(WebMarkupContainer border, Component immediateRunButtonHook,
            boolean isRepoCreated) {

        //Repository Target URL
        url = new TextField<String>("url");
        // Only http and https URIs pass validation.
        url.add(new UriValidator(new String[]{"http", "https"}))
                .setOutputMarkupId(true);
        border.add(url);
        border.add(new SchemaHelpBubble("url.help"));

        //Proxy
        List<ProxyDescriptor> proxies = mutableDescriptor.getProxies();
        // The proxy key is used both as the displayed text and as the option id.
        DropDownChoice<ProxyDescriptor> proxiesDropDown =
                new DropDownChoice<ProxyDescriptor>("proxy", proxies, new ChoiceRenderer("key", "key"));
        ProxyDescriptor defaultProxyDescriptor = mutableDescriptor.getDefaultProxy();
        // Preselects the default proxy only when creating; on update, the proxy already saved on
        // the descriptor is kept.
        if (defaultProxyDescriptor != null && CreateUpdateAction.CREATE.equals(action)) {
            replicationDescriptor.setProxy(defaultProxyDescriptor);
        }
        // Lets the user choose no proxy at all.
        proxiesDropDown.setNullValid(true);
        proxiesDropDown.setOutputMarkupId(true);
        border.add(proxiesDropDown);
        border.add(new SchemaHelpBubble("proxy.help"));

        //Username
        username = new TextField<String>("username");
        username.setOutputMarkupId(true);
        border.add(username);
        border.add(new SchemaHelpBubble("username.help"));

        //Password
        PasswordTextField passwordField = new PasswordTextField("password");
        passwordField.setOutputMarkupId(true);
        // A blank password is accepted.
        passwordField.setRequired(false);
        // Keeps the model value when the form renders again, so a stored password is not cleared
        // when other fields are edited.
        passwordField.setResetPassword(false);
        border.add(passwordField);
        border.add(new SchemaHelpBubble("password.help"));

        //Socket timeout
        socketTimeoutMillis = new TextField<Integer>("socketTimeoutMillis", Integer.class);
        // isEnabled() is this panel component's enabled state at build time, not the replication
        // checkbox, so the requirement is fixed when the field is created.
        socketTimeoutMillis.setRequired(isEnabled());
        socketTimeoutMillis.setOutputMarkupId(true);
        border.add(socketTimeoutMillis);
        border.add(new SchemaHelpBubble("socketTimeoutMillis.help"));

        //Run now button
        TitledAjaxSubmitLink immediateRunButton = new TitledAjaxSubmitLink("immediateRunButtonHook", "Run Now") {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
                ReplicationAddon replicationAddon = addonsManager.addonByType(ReplicationAddon.class);
                BasicStatusHolder statusHolder = new BasicStatusHolder();
                // An exception from the license check or from scheduling lands in the catch, where
                // it is logged through the status holder and shown to the user.
                try {
                    validateTargetLicenseInfo();
                    replicationAddon.scheduleImmediateLocalReplicationTask(replicationDescriptor, statusHolder);
                    // Scheduling can report failure through the status holder without throwing, so
                    // this check is separate from the catch.
                    if (statusHolder.isError()) {
                        error(statusHolder.getStatusMsg());
                    } else {
                        info("Local repository replication was successfully scheduled to run in the background.");
                    }
                } catch (Exception e) {
                    // For example, a failure on repo key "libs" with message "timeout" shows
                    // "Could not run local repository replication for 'libs': timeout".
                    String errorMessage = "Could not run local repository replication for '" +
                            replicationDescriptor.getRepoKey() + "': " + e.getMessage();
                    statusHolder.error(errorMessage, e, log);
                    error(errorMessage);
                }
                // Re-renders the feedback panel in the Ajax response so the message appears
                // without a page reload.
                AjaxUtils.refreshFeedback(target);
            }
        };
        immediateRunButton.add(new CssClass(new DefaultButtonStyleModel(immediateRunButton)));
        setRunNowButtonVisibility(isRepoCreated, immediateRunButton);
        // The button only enters the page through this swap; without it the invisible hook stays
        // in place.
        immediateRunButtonHook.replaceWith(immediateRunButton);
    }

    private void setRunNowButtonVisibility(boolean isRepoCreated, TitledAjaxSubmitLink immediateRunButton) {
        // Visibility simply follows isRepoCreated: shown when true, hidden when false.
        if (isRepoCreated) {
            immediateRunButton.setVisible(true);
        } else {
            immediateRunButton.setVisible(false);
        }
    }

}
