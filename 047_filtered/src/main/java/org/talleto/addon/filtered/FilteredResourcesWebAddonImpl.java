/*
 * Supplies the web-side parts of the filtered-resources feature: a checkbox that switches
 * filtering on or off for an item, a settings provisioning border, zip-entry action components,
 * and expression strings for generated settings. The filtering work itself is delegated to the
 * FilteredResourcesAddon. That addon is looked up from AddonsManager through ContextHelper on each
 * use instead of being kept in a field. The class keeps no state of its own.
 */
package org.talleto.addon.filtered;

import java.io.Reader;

import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.model.Model;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.filtered.settings.EnabledSettingsProvisioningBorder;
import org.talleto.addon.filteredresources.FilteredResourcesAddon;
import org.talleto.addon.wicket.FilteredResourcesWebAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ConstantValues;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.request.Request;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.DownloadAction;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.general.panels.ActionsPanel;

public class FilteredResourcesWebAddonImpl implements FilteredResourcesWebAddon {
    public Component getFilteredResourceCheckbox(String id, ItemInfo itemInfo) {
        // The model starts empty and the title blank; the initial checked value is set further
        // down, after the click behavior is attached.
        final StyledCheckbox styledCheckbox = new StyledCheckbox(id, Model.of()).setTitle("");
        // Each click sends the checkbox value by Ajax, and onUpdate stores the new state through
        // the addon right away, with no separate form save.
        styledCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                FilteredResourcesAddon addon = ContextHelper.get().beanForType(AddonsManager.class)
                        .addonByType(FilteredResourcesAddon.class);
                boolean checked = styledCheckbox.isChecked();
                // The new state is stored before the size check, so the warning below only informs
                // and never stops the toggle.
                addon.toggleResourceFilterState(itemInfo.getRepoPath(), checked);
                if (checked) {
                    // The item is read as a FileInfo to get its size in bytes.
                    long size = ((FileInfo) itemInfo).getSize();
                    // Converts the configured limit from KB to bytes so it can be compared with
                    // getSize. For example, a setting of 64 gives 65536, so a 70000-byte file
                    // triggers the warning.
                    long filterPlainSizeKB = ConstantValues.filteringResourceSizeKb.getLong() * 1024L;
                    if (size > filterPlainSizeKB) {
                        // only alert about filtering perf once the user chooses to filter and the resource is
                        // larger than the config value
                        Page page = styledCheckbox.getPage();
                        page.warn("This resource is larger than " + ConstantValues.filteringResourceSizeKb.getString() +
                                "kb - filtering may slow down requests.");
                        // The feedback area is refreshed only when a warning was actually added.
                        AjaxUtils.refreshFeedback(target);
                    }
                } else {
                    // refresh any old feedbacks
                    AjaxUtils.refreshFeedback(target);
                }
            }
        });
        FilteredResourcesAddon addon = ContextHelper.get().beanForType(AddonsManager.class)
                .addonByType(FilteredResourcesAddon.class);
        // Reads the stored filter flag, so the checkbox shows the current state when it is
        // rendered.
        styledCheckbox.setModelObject(addon.isFilteredResourceFile(itemInfo.getRepoPath()));
        return styledCheckbox;
    }

    public Component getSettingsProvisioningBorder(String id, Form form, TextArea<String> content,
            String saveToFileName) {
        return new EnabledSettingsProvisioningBorder(id, form, content, saveToFileName);
    }

    @Override
    public Component getZipEntryActions(String id, ActionableItem actionableItem) {
        return new ActionsPanel(id, actionableItem);
    }

    @Override
    public ItemAction getZipEntryDownloadAction() {
        return new DownloadAction();
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    /**
     * Returns an empty string for anonymous or transient users. Otherwise it returns an expression
     * on the security object that calls an encrypted-password getter, with the literal placeholder
     * text after the exclamation mark.
     */
    public String getGeneratedSettingsUserCredentialsTemplate(boolean escape) {
        String template;
        AuthorizationService authService = ContextHelper.get().getAuthorizationService();
        if (authService.isAnonymous() || authService.isTransientUser()) {
            // No credentials template for anonymous or transient users
            template = "";
        } else {
            // The getter name is put together in pieces. With escape set, "getE" + "scapedE" +
            // "ncryptedPassword" gives getEscapedEncryptedPassword. Without it, the result is
            // getEncryptedPassword.
            StringBuilder templateBuilder = new StringBuilder("${security.getE");
            if (escape) {
                // Use the escaped variant of the encrypted password getter
                templateBuilder.append("scapedE");
            }
            templateBuilder.append("ncryptedPassword()!\"*** Insert encrypted password here ***\"}");
            template = templateBuilder.toString();
        }
        return template;
    }

    public String getGeneratedSettingsUsernameTemplate() {
        // Unlike the credentials template, this one is returned the same way for every user, with
        // no anonymous or transient check.
        return "${security.getCurrentUsername()}";
    }

    @Override
    public String filterResource(Request request, Properties properties, Reader reader) throws Exception {
        // Any exception raised by the addon's filterResource passes straight through to the
        // caller.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        FilteredResourcesAddon filteredResourcesAddon = addonsManager.addonByType(FilteredResourcesAddon.class);
        return filteredResourcesAddon.filterResource(request, properties, reader);
    }
}
