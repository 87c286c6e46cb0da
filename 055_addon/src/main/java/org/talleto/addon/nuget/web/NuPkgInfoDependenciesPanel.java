/*
 * Displays a package's dependencies as a sortable, paged table. The constructor flattens a mixed
 * list of plain dependencies and framework groups into DependencyColumn rows, and the data
 * provider sorts and slices those rows for each page the table requests.
 */
package org.talleto.addon.nuget.web;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.addon.nuget.spec.NuSpecDependency;
import org.talleto.addon.nuget.spec.NuSpecDependencyGroup;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;

@SuppressWarnings("SerializableNonStaticInnerClassWithoutSerialVersionUID")
public class NuPkgInfoDependenciesPanel extends TitledPanel {

    /**
     * Serves rows from a list fixed at construction; the table pulls pages through iterator and
     * size, and row models through model.
     */
    private static class DependencyDataProvider extends SortableDataProvider<DependencyColumn> {

        private List<DependencyColumn> dependencies;

        public DependencyDataProvider(List<DependencyColumn> dependencies) {
            this.dependencies = dependencies;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Iterator<? extends DependencyColumn> iterator(int first, int count) {
            ListPropertySorter.sort(dependencies, getSort());
            List<DependencyColumn> listToReturn = dependencies.subList(first, first + count);
            return listToReturn.iterator();
        }

        @Override
        public int size() {
            return dependencies.size();
        }

        @Override
        public IModel<DependencyColumn> model(DependencyColumn object) {
            return new Model<DependencyColumn>(object);
        }
    }

    public NuPkgInfoDependenciesPanel(String panelId, List dependencies) {
        super(panelId);

        List<IColumn<DependencyColumn>> columns = Lists.newArrayList();
        // In each column the second argument is the sort property and the third the display
        // expression, both resolved against the DependencyColumn getters.
        columns.add(new PropertyColumn(Model.of("ID"), "id", "id"));
        columns.add(new PropertyColumn(Model.of("Version"), "version", "version"));
        columns.add(new PropertyColumn(Model.of("Target Framework"), "targetFramework", "targetFramework"));

        List<DependencyColumn> models = resolveDependencyColumnModels(dependencies);
        SortableDataProvider<DependencyColumn> dependenciesDataProvider = new DependencyDataProvider(models);
        add(new SortableTable("dependenciesTable", columns, dependenciesDataProvider, 10));
    }

    /**
     * Accepts an untyped list whose entries may be NuSpecDependency or NuSpecDependencyGroup;
     * entries of any other type are skipped. For [A, group(net40, [B, C])] it yields three rows: A
     * with no framework, then B and C, both tagged net40.
     */
    private List<DependencyColumn> resolveDependencyColumnModels(List dependencies) {
        List<DependencyColumn> models = Lists.newArrayList();
        for (Object dependency : dependencies) {
            if (dependency instanceof NuSpecDependency) {
                models.add(new DependencyColumn((NuSpecDependency) dependency));
            } else if (dependency instanceof NuSpecDependencyGroup) {
                NuSpecDependencyGroup group = (NuSpecDependencyGroup) dependency;
                String targetFramework = group.getTargetFramework();
                // A group whose dependency list is null adds no rows and does not fail.
                if (group.getDependencies() != null) {
                    for (NuSpecDependency nuSpecDependency : group.getDependencies()) {
                        models.add(new DependencyColumn(nuSpecDependency, targetFramework));
                    }
                }
            }
        }
        return models;
    }

    @Override
    public String getTitle() {
        return "Dependencies";
    }

    /**
     * Flat row type that copies id and version out of a dependency and adds the framework of its
     * group, or null for an ungrouped dependency.
     */
    private static class DependencyColumn implements Serializable {
        private String id;
        private String version;
        private String targetFramework;

        private DependencyColumn(NuSpecDependency nuSpecDependency) {
            this(nuSpecDependency, null);
        }

        private DependencyColumn(NuSpecDependency nuSpecDependency, String targetFramework) {
            this.id = nuSpecDependency.getId();
            this.version = nuSpecDependency.getVersion();
            this.targetFramework = targetFramework;
        }

        public String getId() {
            return id;
        }

        public String getVersion() {
            return version;
        }

        public String getTargetFramework() {
            return targetFramework;
        }
    }
}
