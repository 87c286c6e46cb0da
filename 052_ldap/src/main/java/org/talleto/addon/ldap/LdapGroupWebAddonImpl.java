/*
 * Connects the LDAP group add-on to the web UI and to the user group service. It builds the Wicket
 * panels and columns for LDAP group configuration, fetches groups through the LDAP group provider,
 * and imports chosen groups as local groups in the "ldap" realm. Fetches first check that LDAP is
 * enabled in the current central config and report problems through the caller's status holder.
 * Imports map each entry to a group record, with realm attributes holding its name, strategy and
 * DN, and then update or create that group depending on the entry's status.
 */
package org.talleto.addon.ldap;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.talleto.addon.ldap.page.LdapGroupCreateUpdatePanel;
import org.talleto.addon.ldap.page.model.LdapGroupModel;
import org.talleto.addon.ldap.page.multildap.LdapsListPanel;
import org.talleto.addon.ldap.provider.LdapGroupProvider;
import org.talleto.addon.ldapgroup.LdapUserGroup;
import org.talleto.addon.ldapgroup.LdapUserGroupAddon;
import org.talleto.addon.wicket.LdapGroupWebAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.UserGroupService;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.CreateUpdatePanel;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.component.table.columns.BooleanColumn;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.GroupInfo;
import org.talleto.security.MutableGroupInfo;
import org.talleto.webapp.wicket.page.config.security.LdapGroupListPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LdapGroupWebAddonImpl implements LdapGroupWebAddon, LdapUserGroupAddon {

    private static final Logger log = LoggerFactory.getLogger(LdapGroupWebAddonImpl.class);

    /**
     * Both import methods send every resulting group to this service, as either an update or a
     * create.
     */
    @Autowired
    private UserGroupService userGroupService;

    /**
     * Each call to the config helpers reads the descriptor again, so settings changed elsewhere
     * take effect without restarting this bean.
     */
    @Autowired
    private CentralConfigService centralConfigService;

    @Autowired
    private LdapGroupProvider ldapGroupProvider;

    public boolean isDefault() {
        return false;
    }

    public CreateUpdatePanel<LdapGroupSetting> getLdapGroupPanel(CreateUpdateAction createUpdateAction,
            LdapGroupSetting ldapGroupSetting, LdapGroupListPanel ldapGroupListPanel) {
        return new LdapGroupCreateUpdatePanel(createUpdateAction, ldapGroupSetting, ldapGroupListPanel);
    }

    /**
     * The status holder is ignored; the column is headed "External" and reads each row's external
     * property.
     */
    public BooleanColumn<GroupInfo> addExternalGroupIndicator(
            BasicStatusHolder statusHolder) {
        return new BooleanColumn<>("External", "external");
    }

    public TitledPanel getLdapGroupConfigurationPanel(String id) {
        return new LdapGroupListPanel(id);
    }

    /**
     * Takes a raw list so it can receive UI table rows. Only selected LdapGroupModel entries are
     * processed; other types and unselected rows are skipped.
     */
    @Override
    public int importExternalGroupsToArtifactory(
            List groups, LdapGroupPopulatorStrategies strategy) {

        int importedGroups = 0;

        for (Object ldapGroup : groups) {
            if (ldapGroup instanceof LdapGroupModel) {
                LdapGroupModel groupToImport = (LdapGroupModel) ldapGroup;

                if (groupToImport.isSelected()) {
                    // The counter goes up before the service call, so it counts groups sent to the
                    // service, not confirmed saves.
                    importedGroups++;

                    // An LdapGroup is built here only so generateRealmAttributes can read the name
                    // and DN.
                    LdapGroup group = new LdapGroup(groupToImport.getGroupName(),
                            groupToImport.getDescription(), groupToImport.getGroupDn());

                    MutableGroupInfo groupInfo = InfoFactoryHolder.get().createGroup();
                    groupInfo.setGroupName(groupToImport.getGroupName());
                    groupInfo.setDescription(groupToImport.getDescription());
                    // Imported groups are never added automatically to new users.
                    groupInfo.setNewUserDefault(false);
                    groupInfo.setRealm("ldap");
                    groupInfo.setRealmAttributes(generateRealmAttributes(group, strategy));

                    // Any status other than REQUIRES_UPDATE leads to a create.
                    if (groupToImport.getRequiredUpdate().equals(LdapGroupModel.Status.REQUIRES_UPDATE)) {
                        log.debug("Updating group {}", groupInfo);
                        userGroupService.updateGroup(groupInfo);
                    } else {
                        log.debug("Adding group {} into Artifactory", groupInfo);
                        userGroupService.createGroup(groupInfo);
                    }
                }
            }
        }

        return importedGroups;
    }

    /**
     * Unlike the method above there is no selection check: every LdapUserGroup in the list is
     * imported and counted, and objects of other types are skipped.
     */
    public int importLdapGroupsToArtifactory(
            List groups, LdapGroupPopulatorStrategies strategy) {

        int importedGroups = 0;

        for (Object ldapGroup : groups) {
            if (ldapGroup instanceof LdapUserGroup) {
                LdapUserGroup groupToImport = (LdapUserGroup) ldapGroup;
                importedGroups++;

                LdapGroup group = new LdapGroup(groupToImport.getGroupName(), groupToImport.getDescription(),
                        groupToImport.getGroupDn());

                MutableGroupInfo groupInfo = InfoFactoryHolder.get().createGroup();
                groupInfo.setGroupName(groupToImport.getGroupName());
                groupInfo.setDescription(groupToImport.getDescription());
                groupInfo.setNewUserDefault(false);
                groupInfo.setRealm("ldap");
                groupInfo.setRealmAttributes(generateRealmAttributes(group, strategy));

                // The status is compared against the LdapGroupModel enum even though the entry is
                // an LdapUserGroup, so both types must share that status type.
                if (groupToImport.getRequiredUpdate().equals(LdapGroupModel.Status.REQUIRES_UPDATE)) {
                    log.debug("Updating group {}", groupInfo);
                    userGroupService.updateGroup(groupInfo);
                } else {
                    log.debug("Adding group {} into Artifactory", groupInfo);
                    userGroupService.createGroup(groupInfo);
                }
            }
        }

        return importedGroups;
    }

    /**
     * Uses a new status holder that this method discards, so the caller never sees errors or
     * warnings from the lookup and receives only the group names.
     */
    public String[] retrieveUserLdapGroups(String username, LdapGroupSetting ldapGroupSetting) {
        Set<LdapGroup> ldapGroups = ldapGroupProvider.retrieveUserLdapGroups(username, ldapGroupSetting,
                new BasicStatusHolder());
        return ldapGroups.stream().map(LdapGroup::getGroupName)
                .toArray(String[]::new);
    }

    /**
     * Method to refresh the LDAP groups list in the UI
     */
    @Override
    public Set refreshLdapGroupList(String username, LdapGroupSetting ldapGroupSetting,
            BasicStatusHolder statusHolder) {
        // Returns an empty mutable set instead of null, so callers can iterate over the result
        // without a check.
        if (!isLdapEnabled()) {
            statusHolder.error("No LDAP settings were configured", log);
            return Sets.newHashSet();
        }

        Set<LdapGroup> ldapGroups;
        // A null, empty or whitespace-only username switches to fetching every group that the
        // setting matches.
        if (StringUtils.isNotBlank(username)) {
            ldapGroups = ldapGroupProvider.retrieveUserLdapGroups(username, ldapGroupSetting, statusHolder);
        } else {
            ldapGroups = ldapGroupProvider.retrieveAllLdapGroups(ldapGroupSetting, statusHolder);
        }
        return ldapGroups;
    }

    public Label getLdapActiveWarning(String wicketId) {
        Label warningLabel = new Label(wicketId,
                "LDAP groups authorization is active - not showing user-specific permissions " +
                    "implied by the user's effective LDAP groups.");
        // The warning is shown only when at least one enabled LDAP group setting exists.
        warningLabel.setVisible(!getEnabledLdapGroupSettings().isEmpty());
        return warningLabel;
    }

    public WebMarkupContainer getLdapListPanel(String wicketId) {
        // Uses the mutable descriptor, so the panel works on a copy that can be edited and saved.
        List<LdapSetting> ldaps = centralConfigService.getMutableDescriptor().getSecurity().getLdapSettings();
        return new LdapsListPanel(wicketId, ldaps);
    }

    public void saveLdapSetting(MutableCentralConfigDescriptor configDescriptor,
            LdapSetting ldapSetting) {
        // Updates the given descriptor in place and does not persist it; the caller must save the
        // descriptor afterwards.
        SecurityDescriptor securityDescriptor = configDescriptor.getSecurity();
        LdapSetting setting = securityDescriptor.getLdapSettings(ldapSetting.getKey());
        // A setting is replaced only if its key is already present; an unknown key adds nothing.
        if (setting != null) {
            List<LdapSetting> ldapSettings = securityDescriptor.getLdapSettings();
            // indexOf uses LdapSetting equality, so the element is replaced only when the list
            // holds an equal setting.
            int indexOfLdapSetting = ldapSettings.indexOf(ldapSetting);
            if (indexOfLdapSetting != -1) {
                ldapSettings.set(indexOfLdapSetting, ldapSetting);
            }
        }
    }

    private List<LdapGroupSetting> getEnabledLdapGroupSettings() {
        return centralConfigService.getDescriptor()
                .getSecurity().getEnabledLdapGroupSettings();
    }

    private boolean isLdapEnabled() {
        return centralConfigService.getDescriptor().getSecurity().isLdapEnabled();
    }

    private String generateRealmAttributes(LdapGroup ldapGroup, LdapGroupPopulatorStrategies strategy) {
        // create realm attributes
        StringBuilder builder = new StringBuilder();
        // Example: name "devs", strategy with string form S, and DN "cn=devs,dc=corp" give
        // "ldapGroupName=devs;groupsStrategy=S;groupDn=cn=devs,dc=corp". The DN comes last and has
        // no ";" after it, so any commas it contains stay intact.
        builder.append("ldapGroupName").append("=").append(ldapGroup.getGroupName()).append(";");
        builder.append("groupsStrategy").append("=").append(strategy).append(";");
        builder.append("groupDn").append("=").append(ldapGroup.getGroupDn());

        return builder.toString();
    }

    /**
     * Works like refreshLdapGroupList but returns LdapUserGroup copies, the type that
     * importLdapGroupsToArtifactory accepts.
     */
    public Set refreshLdapGroups(String username, LdapGroupSetting ldapGroupSetting, BasicStatusHolder statusHolder) {
        if (!isLdapEnabled()) {
            statusHolder.error("No LDAP settings were configured", log);
            return Sets.newHashSet();
        }

        Set<LdapGroup> ldapGroups;
        if (StringUtils.isNotBlank(username)) {
            ldapGroups = ldapGroupProvider.retrieveUserLdapGroups(username, ldapGroupSetting, statusHolder);

        } else {
            ldapGroups = ldapGroupProvider.retrieveAllLdapGroups(ldapGroupSetting, statusHolder);

        }
        // Convert the LdapGroups to LdapUserGroups.
        Set<LdapUserGroup> ldapUserGroups = new HashSet<>();
        // A HashSet is used, so copies that are equal to each other merge into one entry.
        ldapGroups.forEach(ldapGroup -> ldapUserGroups.add(new LdapUserGroup(ldapGroup.getGroupName(),
                ldapGroup.getDescription(), ldapGroup.getGroupDn())));
        return ldapUserGroups;
    }
}
