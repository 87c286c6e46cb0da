/*
 * Shows a package's framework assemblies as a sortable, paged table of assembly name and target
 * framework. The constructor builds the two columns and hands the given list to a data provider,
 * which sorts the list and slices out the rows each page asks for.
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
import org.talleto.addon.nuget.spec.NuSpecFrameworkAssembly;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;

@SuppressWarnings("SerializableNonStaticInnerClassWithoutSerialVersionUID")
public class NuPkgInfoFrameworkAssembliesPanel extends TitledPanel {

    /**
     * The list is held by reference and not copied, so the provider works directly on the caller's
     * list.
     */
    private static class FrameworkAssemblyDataProvider extends SortableDataProvider<NuSpecFrameworkAssembly> {

        private List<NuSpecFrameworkAssembly> nuSpecFrameworkAssemblies;

        public FrameworkAssemblyDataProvider(List<NuSpecFrameworkAssembly> nuSpecFrameworkAssemblies) {
            this.nuSpecFrameworkAssemblies = nuSpecFrameworkAssemblies;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Iterator<? extends NuSpecFrameworkAssembly> iterator(int first, int count) {
            ListPropertySorter.sort(nuSpecFrameworkAssemblies, getSort());
            List<NuSpecFrameworkAssembly> listToReturn = nuSpecFrameworkAssemblies.subList(first, first + count);
            return listToReturn.iterator();
        }

        @Override
        public int size() {
            // The table uses this total to work out how many pages exist.
            return nuSpecFrameworkAssemblies.size();
        }

        @Override
        public IModel<NuSpecFrameworkAssembly> model(NuSpecFrameworkAssembly object) {
            return new Model<NuSpecFrameworkAssembly>(object);
        }
    }

    public NuPkgInfoFrameworkAssembliesPanel(String panelId, List<NuSpecFrameworkAssembly> frameworkAssemblies) {
        super(panelId);

        List<IColumn<NuSpecFrameworkAssembly>> columns = Lists.newArrayList();
        // Each column sorts and displays by the same property, read from each
        // NuSpecFrameworkAssembly through a property expression.
        columns.add(new PropertyColumn(Model.of("Assembly Name"), "assemblyName", "assemblyName"));
        columns.add(new PropertyColumn(Model.of("Target Framework"), "targetFramework", "targetFramework"));

        SortableDataProvider<NuSpecFrameworkAssembly> frameworkAssembliesDataProvider = new
                FrameworkAssemblyDataProvider(
                frameworkAssemblies);
        add(new SortableTable("frameworkAssembliesTable", columns, frameworkAssembliesDataProvider, 10));
    }

    @Override
    public String getTitle() {
        return "Framework Assemblies";
    }
}
