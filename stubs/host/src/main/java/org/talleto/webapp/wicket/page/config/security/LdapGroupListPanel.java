// Stand-in for the server core's web UI: the list of LDAP group settings, whose "New" link opens the LDAP groups web
// add-on's dialog.
package org.talleto.webapp.wicket.page.config.security;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.util.ListModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.wicket.LdapGroupWebAddon;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;

public class LdapGroupListPanel extends TitledPanel {

    @SpringBean
    private CentralConfigService centralConfigService;

    @SpringBean
    private AddonsManager addonsManager;

    private final ListModel<LdapGroupSetting> settings = new ListModel<>();

    public LdapGroupListPanel(String id) {
        super(id);
        setOutputMarkupId(true);
        setMutableDescriptor(centralConfigService.getMutableDescriptor());
        add(new ListView<LdapGroupSetting>("settings", settings) {
            @Override
            protected void populateItem(ListItem<LdapGroupSetting> item) {
                item.add(new Label("name", item.getModelObject().getName()));
            }
        });
        add(new AjaxLink<Void>("new") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                ModalHandler handler = ModalHandler.getInstanceFor(this);
                handler.setModalPanel(addonsManager.addonByType(LdapGroupWebAddon.class)
                        .getLdapGroupPanel(CreateUpdateAction.CREATE, new LdapGroupSetting(), LdapGroupListPanel.this));
                handler.show(target);
            }
        });
    }

    public void setMutableDescriptor(MutableCentralConfigDescriptor descriptor) {
        List<LdapGroupSetting> groupSettings = descriptor.getSecurity().getLdapGroupSettings();
        settings.setObject(groupSettings);
    }
}
