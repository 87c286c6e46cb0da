/*
 * Lists the configured LDAP settings by key in an orderable list and writes changes back to the
 * central configuration. Items are edited in LdapCreateUpdatePanel modals, opened from the Edit
 * link or by double-clicking a row, and deleted after a confirm dialog. Saving and deleting both
 * fetch a mutable descriptor, edit it, call saveEditedDescriptorAndReload, then re-render this
 * panel. resetListOrder and delete cast the page to LdapsListPage, so the panel must sit on that
 * page.
 */
package org.talleto.addon.ldap.page.multildap;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.ajax.CancelDefaultDecorator;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.confirm.AjaxConfirm;
import org.talleto.common.wicket.component.confirm.ConfirmDialog;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.links.ModalShowLink;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.panel.sortedlist.OrderedListPanel;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.webapp.wicket.page.config.security.LdapCreateUpdatePanel;
import org.talleto.webapp.wicket.page.config.security.LdapsListPage;

/**
 * The list of ordered ldaps
 */
public class LdapsListPanel extends OrderedListPanel<LdapSetting> {

	@SpringBean
	private CentralConfigService centralConfigService;

	public LdapsListPanel(String id, List<LdapSetting> settings) {
		super(id, settings);
		setOutputMarkupId(true);
	}

	@Override
	protected void populateItem(final ListItem<LdapSetting> item) {
		super.populateItem(item);
		//Add double click behavior to item
		item.add(new AjaxEventBehavior("ondblclick") {
			@Override
			protected void onEvent(AjaxRequestTarget target) {
				// The modal handler found for this panel is filled with an update panel for the
				// clicked row's setting and shown in the same Ajax response.
				ModalHandler modalHandler = ModalHandler.getInstanceFor(LdapsListPanel.this);
				LdapSetting itemObject = (LdapSetting) item.getDefaultModelObject();
				modalHandler.setModalPanel(newUpdateItemPanel(itemObject));
				modalHandler.show(target);
			}

			@Override
			protected IAjaxCallDecorator getAjaxCallDecorator() {
				return new CancelDefaultDecorator();
			}
		});
	}

	@Override
	protected void saveItems(AjaxRequestTarget target) {
		// The panel's model holds the list in its current on-screen order. That order is written
		// into the security descriptor as-is, so saving after a reorder stores the new order.
		List<LdapSetting> ldapSettings = (List<LdapSetting>) getDefaultModelObject();
		MutableCentralConfigDescriptor newDescriptor = centralConfigService.getMutableDescriptor();
		newDescriptor.getSecurity().setLdapSettings(ldapSettings);
		centralConfigService.saveEditedDescriptorAndReload(newDescriptor);
		info("LDAP settings were updated successfully");

		// Re-rendering this panel and the feedback area shows the info message and the saved list.
		target.add(this);
		AjaxUtils.refreshFeedback(target);
	}

	@Override
	protected void resetListOrder(AjaxRequestTarget target) {
		// Drops any unsaved reordering by reloading the list from the stored configuration before
		// the page repaints.
		reloadLdapsList();
		((LdapsListPage) getPage()).refresh(target);
	}

	@Override
	protected String getItemDisplayValue(LdapSetting itemObject) {
		return itemObject.getKey();
	}

	@Override
	protected BaseModalPanel newUpdateItemPanel(LdapSetting itemObject) {
		return new LdapCreateUpdatePanel(CreateUpdateAction.UPDATE, itemObject);
	}

	@Override
	protected BaseModalPanel newCreateItemPanel() {
		return new LdapCreateUpdatePanel(CreateUpdateAction.CREATE, new LdapSetting());
	}

	@Override
	protected List<? extends AbstractLink> getItemActions(final LdapSetting itemObject, String linkId) {
		List<AbstractLink> links = new ArrayList<>();
		// The update panel is built only when the Edit link is used, from the row's setting
		// captured here.
		links.add(new EditLink(linkId) {
			@Override
			protected BaseModalPanel getModelPanel() {
				return newUpdateItemPanel(itemObject);
			}
		});
		links.add(new DeleteLink(linkId, itemObject));
		return links;
	}

	private void reloadLdapsList() {
		setDefaultModelObject(centralConfigService.getMutableDescriptor().getSecurity().getLdapSettings());
	}

	private static abstract class EditLink extends ModalShowLink {

		private EditLink(String linkId) {
			super(linkId, "Edit");
			add(new CssClass("icon-link UpdateAction"));
		}
	}

	private class DeleteLink extends TitledAjaxLink {
		/**
		 * The setting shown on this row; its key identifies what to remove.
		 */
		private LdapSetting ldapSetting;

		protected DeleteLink(String id, LdapSetting ldapSetting) {
			super(id, "Delete");
			add(new CssClass("icon-link DeleteAction"));
			this.ldapSetting = ldapSetting;
		}

		@Override
		public void onClick(AjaxRequestTarget target) {
			AjaxConfirm.get().confirm(new ConfirmDialog() {
				@Override
				public String getMessage() {
					return new StringBuilder("Are you sure you want to delete LDAP: ").append(
							ldapSetting.getKey()).toString();
				}

				@Override
				public void onConfirm(boolean approved, AjaxRequestTarget target) {
					if (approved) {
						MutableCentralConfigDescriptor mutableDescriptor =
								centralConfigService.getMutableDescriptor();
						SecurityDescriptor securityDescriptor = mutableDescriptor.getSecurity();
						String ldapSettingsKey = ldapSetting.getKey();

						// Group settings that refer to the deleted LDAP key are removed in the
						// same edit, before the single save.
						securityDescriptor.removeLdap(ldapSettingsKey);
						securityDescriptor.removeLdapGroupsWithLdapSettingsKey(ldapSettingsKey);
						centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
						// The model is reset from the descriptor that was just saved, so the list
						// drops the removed entry without fetching the configuration again.
						LdapsListPanel.this.setDefaultModelObject(securityDescriptor.getLdapSettings());
						info(new StringBuilder("LDAP ").append(ldapSettingsKey).
								append(" was removed successfully").toString());
						target.add(LdapsListPanel.this);
						((LdapsListPage) getPage()).refresh(target);
					}
				}
			});
		}
	}
}
