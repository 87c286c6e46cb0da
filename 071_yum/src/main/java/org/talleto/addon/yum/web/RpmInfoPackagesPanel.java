/*
 * Shows the dependency relations of an RPM: what it provides, requires, conflicts with and
 * obsoletes. Each non-empty relation list becomes a named entry set, and each entry set is shown
 * as its own sortable table. The sections appear in that fixed order.
 */
package org.talleto.addon.yum.web;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.jalrenor.metadata.extractor.model.Entry;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

public class RpmInfoPackagesPanel extends TitledPanel {

    public RpmInfoPackagesPanel(String id, RpmMetadata metadata) {
        super(id);

        // Collected in display order; groups that are skipped leave no gap or empty table behind.
        List<EntrySet> allEntries = Lists.newArrayList();

        addEntrySet(allEntries, "Provides", metadata.provide);
        addEntrySet(allEntries, "Requires", metadata.require);
        addEntrySet(allEntries, "Conflicts", metadata.conflict);
        addEntrySet(allEntries, "Obsoletes", metadata.obsolete);

        add(new ListView<EntrySet>("packagesList", allEntries) {
            @Override
            protected void populateItem(ListItem<EntrySet> entrySetListItem) {
                entrySetListItem.add(new PackagesItem("packagesItem", entrySetListItem.getModelObject()));
            }
        });
    }

    @Override
    public String getTitle() {
        return "Packages";
    }

    /**
     * Adds a group only when its list is neither null nor empty, so a package with no conflicts,
     * for example, gets no "Conflicts" section.
     */
    private void addEntrySet(List<EntrySet> allEntries, String entrySetTitle,
            List<Entry> entrySet) {
        if (entrySet != null && !entrySet.isEmpty()) {
            allEntries.add(new EntrySet(entrySetTitle, entrySet));
        }
    }

    /**
     * Pairs a section title with its entries and is serializable so it can sit in a component
     * model. The constructor is private, so only this panel creates entry sets.
     */
    public static class EntrySet implements Serializable {
        private String name;
        private List<Entry> entries;

        private EntrySet(String name, List<Entry> entries) {
            this.name = name;
            // The list is kept by reference, not copied, so sorting in the table reorders the
            // metadata's own list.
            this.entries = entries;
        }

        public String getName() {
            return name;
        }

        public List<Entry> getEntries() {
            return entries;
        }
    }
}
