// Stand-in for the server core's web UI: the dialog that creates or edits an LDAP server setting.
package org.talleto.webapp.wicket.page.config.security;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.CreateUpdatePanel;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.ldap.LdapSetting;

public class LdapCreateUpdatePanel extends CreateUpdatePanel<LdapSetting> {

    @SpringBean
    private CentralConfigService centralConfigService;

    public LdapCreateUpdatePanel(CreateUpdateAction action, LdapSetting ldapSetting) {
        super(action, ldapSetting);
        add(form);
        form.add(new RequiredTextField<String>("key").setEnabled(isCreate()));
        form.add(new RequiredTextField<String>("ldapUrl"));
        form.add(new TextField<String>("searchFilter"));
        form.add(new TextField<String>("managerDn"));
        form.add(new TitledAjaxSubmitLink("submit", isCreate() ? "Create" : "Save", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                MutableCentralConfigDescriptor descriptor = centralConfigService.getMutableDescriptor();
                java.util.List<LdapSetting> settings = descriptor.getSecurity().getLdapSettings();
                settings.removeIf(setting -> setting.getKey().equals(entity.getKey()));
                settings.add(entity);
                descriptor.getSecurity().setLdapSettings(settings);
                centralConfigService.saveEditedDescriptorAndReload(descriptor);
                ModalHandler.closeCurrent(target);
            }
        });
    }
}
