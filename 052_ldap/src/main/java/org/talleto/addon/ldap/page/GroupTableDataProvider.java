/*
 * Table data provider for the Wicket LDAP group table. It wraps each LdapGroup in a selectable
 * LdapGroupModel and serves pages of rows from one list.
 */
package org.talleto.addon.ldap.page;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.addon.ldap.LdapGroup;
import org.talleto.addon.ldap.page.model.LdapGroupModel;

/**
 * Custom provider for the internal storage of the groups
 */
public class GroupTableDataProvider extends SortableDataProvider<LdapGroupModel> {

    // The groups holder
    private List<LdapGroupModel> groups = Lists.newArrayList();

    public GroupTableDataProvider(Set<LdapGroup> groups) {
        // The models pass through a HashSet, which drops models that are equal to each other and
        // leaves the row order unspecified.
        Set<LdapGroupModel> groupModels = Sets.newHashSet();
        for (LdapGroup group : groups) {
            groupModels.add(new LdapGroupModel(group));
        }
        this.groups.addAll(groupModels);
    }

    public Iterator<LdapGroupModel> iterator(int first, int count) {
        // Takes a view of the list; first + count must not exceed size().
        List<LdapGroupModel> ldapGroups = groups.subList(first, first + count);

        return ldapGroups.iterator();
    }

    public int size() {
        return groups.size();
    }

    @Override
    public IModel<LdapGroupModel> model(LdapGroupModel object) {
        return new Model<>(object);
    }

    /**
     * Updates the internal set of data
     *
     * @param groups the groups to store
     */
    public void setData(Set<LdapGroup> groups) {
        // The list is cleared, not replaced, so any caller holding the list from getData sees the
        // new rows.
        this.groups.clear();

        Set<LdapGroupModel> groupModels = Sets.newHashSet();
        for (LdapGroup actualGroup : groups) {
            groupModels.add(new LdapGroupModel(actualGroup));
        }

        this.groups.addAll(groupModels);
    }

    /**
     * Returns all of the stored groups
     *
     * @return Data
     */
    public List<LdapGroupModel> getData() {
        // Returns the internal list itself, so selection flags set on its models stay visible to
        // the table.
        return this.groups;
    }
}
