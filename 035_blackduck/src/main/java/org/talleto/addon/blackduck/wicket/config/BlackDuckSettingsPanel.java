/*
 * Builds the form section that edits the Black Duck part of the external providers configuration
 * held by the enclosing form. The constructor makes sure a settings descriptor exists, seeds its
 * proxy and timeout defaults, and binds it through a CompoundPropertyModel, so each child
 * component's id names the descriptor property it edits. An Ajax behaviour on the integration
 * checkbox calls enableInputs and re-renders the five inputs, so they can be edited only while
 * integration is turned on.
 */
package org.talleto.addon.blackduck.wicket.config;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.descriptor.external.BlackDuckSettingsDescriptor;
import org.talleto.descriptor.external.ExternalProvidersDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;

public class BlackDuckSettingsPanel extends TitledPanel {

    @SpringBean
    private CentralConfigService configService;

    private final TextField serverUri;
    private final TextField username;
    private final PasswordTextField password;
    private final TextField connectionTimeoutMillis;
    private final DropDownChoice<ProxyDescriptor> proxy;

    @SuppressWarnings("unchecked")
    public BlackDuckSettingsPanel(String id, final Form form) {
        super(id);

        // The form's model object must be an ExternalProvidersDescriptor; any other type fails
        // here with a ClassCastException.
        ExternalProvidersDescriptor externalDescriptor = (ExternalProvidersDescriptor) form.getDefaultModelObject();
        BlackDuckSettingsDescriptor blackDuckDescriptor = externalDescriptor.getBlackDuckSettingsDescriptor();
        if (blackDuckDescriptor == null) {
            // A missing descriptor is created and attached to the form's object at once, so a
            // later submit carries it. Its proxy starts as the configured default proxy when one
            // exists and stays unset otherwise.
            externalDescriptor.setBlackDuckSettingsDescriptor(blackDuckDescriptor = new BlackDuckSettingsDescriptor());
            if (configService.defaultProxyDefined()) {
                ProxyDescriptor defaultProxy = configService.getDescriptor().getDefaultProxy();
                blackDuckDescriptor.setProxy(defaultProxy);
            }
        }

        // Components added below without their own model read and write the descriptor property
        // named by their id. For example, the field "serverUri" edits the serverUri property.
        setDefaultModel(new CompoundPropertyModel(blackDuckDescriptor));

        BlackDuckSettingsDescriptor modelDescriptor = ((ExternalProvidersDescriptor) form.getDefaultModelObject()).getBlackDuckSettingsDescriptor();
        // A missing timeout is filled with 20000 milliseconds so the field shows a value; an
        // existing value, including zero, is kept.
        if (modelDescriptor.getConnectionTimeoutMillis() == null) {
            modelDescriptor.setConnectionTimeoutMillis(20000L);
        }

        add(new CssClass("general-settings-panel"));
        final StyledCheckbox enableIntegrationCheckbox = new StyledCheckbox("enableIntegration");
        // AjaxFormComponentUpdatingBehavior stores the checkbox input in the model before calling
        // onUpdate, so enableInputs sees the state just clicked.
        enableIntegrationCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                enableInputs(enableIntegrationCheckbox);
                // Each component re-rendered here needs setOutputMarkupId(true), which is set for
                // all five below.
                target.add(serverUri, username, password, connectionTimeoutMillis, proxy);
            }
        });
        enableIntegrationCheckbox.setLabel(Model.of("Enable Black Duck Code Center Integration"));

        add(enableIntegrationCheckbox);
        add(new SchemaHelpBubble("enableIntegration.help"));

        serverUri = new TextField("serverUri");
        serverUri.setOutputMarkupId(true);
        add(serverUri);
        add(new SchemaHelpBubble("serverUri.help"));

        username = new TextField("username");
        username.setOutputMarkupId(true);
        add(username);
        add(new SchemaHelpBubble("username.help"));

        password = new PasswordTextField("password");
        // Keeping the stored password in the rendered field means submitting the form without
        // retyping it does not blank the password.
        password.setResetPassword(false);
        password.setOutputMarkupId(true);
        add(password);
        add(new SchemaHelpBubble("password.help"));

        connectionTimeoutMillis = new TextField("connectionTimeoutMillis");
        connectionTimeoutMillis.setOutputMarkupId(true);
        add(connectionTimeoutMillis);
        add(new SchemaHelpBubble("connectionTimeoutMillis.help"));

        List<ProxyDescriptor> proxies = configService.getDescriptor().getProxies();
        // The choices are the centrally configured proxies. The renderer uses each proxy's key
        // both as the shown text and as the submitted id, so keys must be unique for a selection
        // to map back.
        proxy = new DropDownChoice<ProxyDescriptor>("proxy", proxies, new ChoiceRenderer<ProxyDescriptor>("key", "key"));
        proxy.setOutputMarkupId(true);
        // Offers an empty choice, which leaves the proxy property null.
        proxy.setNullValid(true);
        add(proxy);
        add(new SchemaHelpBubble("proxy.help"));
        // Sets the initial enabled state from the stored flag. It must run after all five fields
        // are assigned, because enableInputs calls setEnabled on each.
        enableInputs(enableIntegrationCheckbox);
    }

    /**
     * Disabled inputs are skipped during form processing, so their stored values stay unchanged
     * while integration is off.
     */
    private void enableInputs(StyledCheckbox enableIntegrationCheckbox) {
        boolean enable = enableIntegrationCheckbox.isChecked();
        serverUri.setEnabled(enable);
        username.setEnabled(enable);
        password.setEnabled(enable);
        connectionTimeoutMillis.setEnabled(enable);
        proxy.setEnabled(enable);
    }

    @Override
    public String getTitle() {
        return "Black Duck Settings";
    }
}
