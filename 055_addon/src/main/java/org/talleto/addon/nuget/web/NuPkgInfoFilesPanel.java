/*
 * Lists the files declared in a package spec in a sortable, paged table with source and target
 * columns. The data provider keeps the passed list, then sorts and slices it for each page the
 * table requests.
 */
package org.talleto.addon.nuget.web;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.addon.nuget.spec.NuSpecFile;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;

@SuppressWarnings("SerializableNonStaticInnerClassWithoutSerialVersionUID")
public class NuPkgInfoFilesPanel extends TitledPanel {

    private static class FilesDataProvider extends SortableDataProvider<NuSpecFile> {

        private List<NuSpecFile> files;

        public FilesDataProvider(List<NuSpecFile> files) {
            this.files = files;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Iterator<? extends NuSpecFile> iterator(int first, int count) {
            ListPropertySorter.sort(files, getSort());
            List<NuSpecFile> listToReturn = files.subList(first, first + count);
            return listToReturn.iterator();
        }

        @Override
        public int size() {
            return files.size();
        }

        @Override
        public IModel<NuSpecFile> model(NuSpecFile object) {
            return new Model<NuSpecFile>(object);
        }
    }

    public NuPkgInfoFilesPanel(String panelId, List<NuSpecFile> files) {
        super(panelId);

        List<IColumn<NuSpecFile>> columns = Lists.newArrayList();
        // The sort property and the display expression are both the NuSpecFile property name,
        // "src" or "target".
        columns.add(new PropertyColumn(Model.of("Source"), "src", "src"));
        columns.add(new PropertyColumn(Model.of("Target"), "target", "target"));

        SortableDataProvider<NuSpecFile> filesDataProvider = new FilesDataProvider(files);
        add(new SortableTable("filesTable", columns, filesDataProvider, 10));
    }

    @Override
    public String getTitle() {
        return "Files";
    }
}
