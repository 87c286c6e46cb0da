/*
 * Shows a nuspec's references as a sortable table with two columns, file and target framework. The
 * constructor flattens the raw reference list, which may mix single references and
 * target-framework groups, into ReferenceColumn rows. It then wraps those rows in
 * ReferencesDataProvider and gives that provider to a SortableTable. On each page request the
 * provider hands the list and the current sort state to ListPropertySorter, then returns the slice
 * for that page.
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
import org.talleto.addon.nuget.spec.NuSpecReference;
import org.talleto.addon.nuget.spec.NuSpecReferenceGroup;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;

public class NuPkgInfoReferencesPanel extends TitledPanel {

    private static class ReferencesDataProvider extends SortableDataProvider<ReferenceColumn> {
        /**
         * Holds the same list object passed to the constructor, so sorting applies to the rows the
         * table was built from.
         */
        private List<ReferenceColumn> references;

        public ReferencesDataProvider(List<ReferenceColumn> references) {
            this.references = references;
        }

        @Override
        public Iterator<? extends ReferenceColumn> iterator(int first, int count) {
            // Sorting happens before slicing, so each page is cut from the list in whatever order
            // the current sort state produces.
            ListPropertySorter.sort(references, getSort());
            // subList returns a view of indices first through first+count-1; for example, first=10
            // and count=10 yields rows 10 through 19.
            List<ReferenceColumn> listToReturn = references.subList(first, first + count);
            return listToReturn.iterator();
        }

        @Override
        public int size() {
            return references.size();
        }

        @Override
        public IModel<ReferenceColumn> model(ReferenceColumn object) {
            // Each row is wrapped directly; ReferenceColumn is Serializable, so the model can be
            // kept with the page.
            return new Model(object);
        }
    }

    /**
     * Constructor
     *
     * @param panelId    - panel id
     * @param references - reference list from nuspec file
     */
    @SuppressWarnings({"unchecked"})
    public NuPkgInfoReferencesPanel(String panelId, List references) {
        super(panelId);

        //create table columns
        List<IColumn<ReferenceColumn>> columns = Lists.newArrayList();
        // The sort property and the property expression are both "file", so sorting and display
        // use the same getFile value.
        columns.add(new PropertyColumn(Model.of("File"), "file", "file"));
        columns.add(new PropertyColumn(Model.of("Target Framework"), "targetFramework", "targetFramework"));

        List<ReferenceColumn> models = resolveReferenceColumnModels(references);

        //create data provider
        SortableDataProvider<ReferenceColumn> referencesDataProvider = new ReferencesDataProvider(models);

        //create references table
        SortableTable table = new SortableTable("referencesTable", columns, referencesDataProvider, 10);
        add(table);
    }

    /**
     * Single references become rows with a null target framework. Each group adds one row per
     * contained reference, tagged with the group's framework. A group whose reference list is null
     * adds nothing, and any other object type is skipped. For example, [refA, group(net40, [refB,
     * refC])] yields (A, null), (B, net40), (C, net40).
     */
    private List<ReferenceColumn> resolveReferenceColumnModels(List references) {
        List<ReferenceColumn> models = Lists.newArrayList();
        for (Object reference : references) {
            if (reference instanceof NuSpecReference) {
                models.add(new ReferenceColumn((NuSpecReference) reference));
            } else if (reference instanceof NuSpecReferenceGroup) {
                NuSpecReferenceGroup group = (NuSpecReferenceGroup) reference;
                String targetFramework = group.getTargetFramework();
                if (group.getReferences() != null) {
                    for (NuSpecReference nuSpecReference : group.getReferences()) {
                        models.add(new ReferenceColumn(nuSpecReference, targetFramework));
                    }
                }
            }
        }
        return models;
    }

    @Override
    public String getTitle() {
        return "References";
    }

    /**
     * Row bean for the table; its getters supply the "file" and "targetFramework" property
     * expressions.
     */
    private static class ReferenceColumn implements Serializable {
        private String file;
        private String targetFramework;

        /**
         * Used for references that sit outside any group, which have no framework to carry.
         */
        private ReferenceColumn(NuSpecReference nuSpecReference) {
            this(nuSpecReference, null);
        }

        private ReferenceColumn(NuSpecReference nuSpecReference, String targetFramework) {
            file = nuSpecReference.getFile();
            this.targetFramework = targetFramework;
        }

        public String getFile() {
            return file;
        }

        public String getTargetFramework() {
            return targetFramework;
        }
    }
}
