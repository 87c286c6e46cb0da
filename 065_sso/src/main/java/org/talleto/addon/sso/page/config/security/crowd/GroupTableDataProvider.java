/*
 * Supplies rows of Crowd groups to the sortable table from a single list, which setData refills in
 * place so getData always returns the rows being shown.
 */
package org.talleto.addon.sso.page.config.security.crowd;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class GroupTableDataProvider extends SortableDataProvider<CrowdGroup> {

    private List<CrowdGroup> groups;

    public GroupTableDataProvider(Set<CrowdGroup> groups) {
        this.groups = Lists.newArrayList();
        this.groups.addAll(groups);
    }

    @Override
    public Iterator<? extends CrowdGroup> iterator(int first, int count) {
        // Returns the requested page as a subList view of the list. For example, with 25 rows,
        // first 10 and count 10 yield rows 10 to 19.
        return groups.subList(first, first + count).iterator();
    }

    @Override
    public int size() {
        return groups.size();
    }

    @Override
    public IModel<CrowdGroup> model(CrowdGroup object) {
        return new Model<>(object);
    }

    public List<CrowdGroup> getData() {
        return groups;
    }

    public void setData(Set<CrowdGroup> groups) {
        this.groups.clear();
        this.groups.addAll(groups);
    }
}
