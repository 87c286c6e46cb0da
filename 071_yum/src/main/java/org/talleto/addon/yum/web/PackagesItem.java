/*
 * Shows one named group of package entries, such as the provided or required packages, as a
 * sortable, paged table inside a titled field set. The nested data provider keeps the group's
 * entry list. For each page request it sorts that list by the table's current sort and then
 * returns the requested slice. The field set's title is the group's name.
 */
package org.talleto.addon.yum.web;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.common.wicket.component.border.fieldset.FieldSetBorder;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;
import org.jalrenor.metadata.extractor.model.Entry;

public class PackagesItem extends FieldSetBorder {

    @SuppressWarnings({"SerializableInnerClassWithNonSerializableOuterClass"})
    private static class EntryDataProvider extends SortableDataProvider<Entry> {

        private List<Entry> entries;

        public EntryDataProvider(List<Entry> entries) {
            // Rows start out sorted by name in descending order until the user picks another
            // column.
            setSort("name", SortOrder.DESCENDING);
            this.entries = entries;
        }

        public Iterator<? extends Entry> iterator(int first, int count) {
            // Sorts in place on every page request, so the order always matches the current sort
            // even after the user changes it.
            ListPropertySorter.sort(entries, getSort());
            // Takes the rows from first up to first + count, exclusive; with 25 entries, first 20
            // and count 5 yield indices 20 to 24. A range past the end makes subList throw.
            return entries.subList(first, first + count).iterator();
        }

        public int size() {
            return entries.size();
        }

        @Override
        public IModel<Entry> model(Entry object) {
            return new Model<Entry>(object);
        }
    }

    private RpmInfoPackagesPanel.EntrySet entrySet;

    public PackagesItem(String id, RpmInfoPackagesPanel.EntrySet entrySet) {
        super(id, new Model<RpmInfoPackagesPanel.EntrySet>(entrySet));

        this.entrySet = entrySet;

        // Each column gets a header model, a sort property and a property expression; here the
        // sort property and the shown property are the same, so clicking a header sorts by the
        // value shown in that column.
        List<IColumn<Entry>> columns = Lists.newArrayList();
        columns.add(new PropertyColumn(Model.of("Name"), "name", "name"));
        columns.add(new PropertyColumn(Model.of("Flags"), "flags", "flags"));
        columns.add(new PropertyColumn(Model.of("Epoch"), "epoch", "epoch"));
        columns.add(new PropertyColumn(Model.of("Version"), "version", "version"));
        columns.add(new PropertyColumn(Model.of("Release"), "release", "release"));
        columns.add(new PropertyColumn(Model.of("Pre"), "pre", "pre"));

        SortableDataProvider<Entry> entryDataProvider = new EntryDataProvider(entrySet.getEntries());
        // The table shows up to 10 rows per page and draws its rows and sorting from the provider
        // above.
        add(new SortableTable<Entry>("entryTable", columns, entryDataProvider, 10));
    }

    @Override
    public String getTitle() {
        return entrySet.getName();
    }
}
