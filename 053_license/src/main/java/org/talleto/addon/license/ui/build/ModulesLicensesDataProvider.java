/*
 * Supplies the modules-licenses table from an in-memory list, grouping and sorting rows by bean
 * property paths. The constructor sets the default sort to selected, descending. It groups rows by
 * license name, ascending, and registers renderers for the scopes and license.name groups. When
 * rows are sorted, the license.name property gets a status-aware comparator through a custom
 * ordering strategy. Every other property uses the default strategy.
 */
package org.talleto.addon.license.ui.build;

import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.talleto.addon.model.license.ModuleLicenseModelWicket;
import org.talleto.api.license.LicenseInfo;
import org.talleto.common.wicket.component.table.groupable.provider.GroupableDataProvider;
import org.talleto.common.wicket.util.DefaultListSorterOrderingStrategy;
import org.talleto.common.wicket.util.ListPropertySorter;

public class ModulesLicensesDataProvider extends GroupableDataProvider<ModuleLicenseModelWicket> {

    public ModulesLicensesDataProvider(List<ModuleLicenseModelWicket> dependencies) {
        super(dependencies);
        setSort("selected", SortOrder.DESCENDING);
        // Default group by is the license name
        setGroupParam(new SortParam("license.name", true));
        setGroupRenderer("scopes", new ChoiceRenderer<>("scopes", "scopes"));
        setGroupRenderer("license.name", new ChoiceRenderer<>("license.name", "license.name"));
    }

    /**
     * A requested sort on repoPath is redirected to repoPath.id with the same direction, so rows
     * are compared by the repo path's id rather than by the repo path object. Other properties,
     * and a null sort, pass through unchanged.
     */
    @Override
    public SortParam getSort() {
        SortParam sortParam = super.getSort();
        if (sortParam != null) {
            String property = sortParam.getProperty();
            //Modify the property only if needed
            if ("repoPath".equals(property)) {
                return new SortParam("repoPath.id", sortParam.isAscending());
            }
        }
        return sortParam;
    }

    protected void sortData(List<ModuleLicenseModelWicket> data, SortParam groupParam, SortParam sort) {
        ListPropertySorter.sort(data, new LicenseListSorterOrderingStrategy(), groupParam, sort);
    }

    /**
     * In ascending order, not-found licenses come first, then unknown ones, then the rest by
     * license name. Descending negates every result, which reverses all three tiers.
     */
    private static class LicenseGroupComparator implements Comparator<ModuleLicenseModelWicket>, Serializable {

        private final boolean ascending;

        public LicenseGroupComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(ModuleLicenseModelWicket o1, ModuleLicenseModelWicket o2) {
            int result = doCompare(o1, o2);
            return ascending ? result : -result;
        }

        private int doCompare(ModuleLicenseModelWicket o1, ModuleLicenseModelWicket o2) {
            LicenseInfo o1License = o1.getLicense();
            LicenseInfo o2License = o2.getLicense();

            // Two not-found licenses tie. A not-found license sorts before anything else,
            // including an unknown one.
            if (o1License.isNotFound()) {
                if (o2License.isNotFound()) {
                    return 0;
                }
                return -1;
            }

            if (o1License.isUnknown()) {
                if (o2License.isUnknown()) {
                    return 0;
                }
                if (o2License.isNotFound()) {
                    return 1;
                }
                return -1;
            }

            // At this point o1 has a named license, so it sorts after any o2 that is not-found or
            // unknown. For two named licenses, such as Apache and MIT, the name comparison is
            // negative and Apache comes first.
            if (o2License.isNotFound() || o2License.isUnknown()) {
                return 1;
            }
            return o1License.getName().compareTo(o2License.getName());
        }
    }

    /**
     * Only license.name gets the custom comparator, and its direction comes from the sort
     * parameter passed in.
     */
    private static class LicenseListSorterOrderingStrategy extends DefaultListSorterOrderingStrategy {

        @Override
        public Ordering createOrdering(SortParam sortParam) {
            if ("license.name".equals(sortParam.getProperty())) {
                return Ordering.from(new LicenseGroupComparator(sortParam.isAscending()));
            }
            return super.createOrdering(sortParam);
        }
    }

}
