/*
 * Shows a PyPI package file's name, version, license, keywords, summary and a paged table of its
 * classifiers. The constructor asks PypiService for parsed metadata. When it gets some, the fields
 * come from that metadata; when it gets null, they come from the file's repository properties, and
 * a message explains why. Both paths add the same component ids: emptyLabel, then generalBorder
 * with its five labels, then categoriesBorder with categoriesTable. Where there is no data they
 * add plain or hidden WebMarkupContainers, because the panel's markup expects every id. Classifier
 * strings become CategoryColumn rows, and CategoriesProvider sorts and pages them in memory.
 */
package org.talleto.addon.pypi.web;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.addon.pypi.PypiService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.model.PypiMetadata;

/**
 * PyPI package info panel.
 */
public class PypiPackageInfoPanel extends Panel {

    public PypiPackageInfoPanel(String id, RepoPath packagePath) {
        super(id);
        PypiService pypiService = InternalContextHelper.get().beanForType(PypiService.class);
        PypiMetadata pypiMetadata = pypiService.getPypiMetadata(packagePath);
        // A null result from getPypiMetadata is the only thing that selects the properties path.
        if (pypiMetadata != null) {
            createPanelFromMetadata(pypiMetadata);
        } else {
            createPanelFromProperties(packagePath);
        }

    }

    /**
     * On this path the "cannot extract" message is always shown. The general box is filled from
     * properties only when a "pypi.name" property exists; otherwise it is hidden.
     */
    private void createPanelFromProperties(RepoPath packagePath) {
        //create label that cannot extract metadata from file
        add(new MultiLineLabel("emptyLabel",
                createCannotExtractMessage(packagePath)));
        RepositoryService repositoryService = InternalContextHelper.get().getRepositoryService();
        Properties properties = repositoryService.getProperties(packagePath);
        WebMarkupContainer generalBorder = new WebMarkupContainer("generalBorder");
        add(generalBorder);
        // Only "pypi.name" is required. Every other property may be missing and then shows as an
        // empty string.
        if (properties != null && properties.containsKey("pypi.name")){
            addFieldsFromProperties(properties, generalBorder);
        } else {
            addEmptyFields(generalBorder);
        }
    }

    private void addFieldsFromProperties(Properties properties, WebMarkupContainer generalBorder) {
        generalBorder.add(new TitledBorderBehavior("fieldset-border", "Info"));

        //create name label
        generalBorder.add(new Label("name", properties.getFirst("pypi.name")));

        //create version label
        String version = properties.getFirst("pypi.version");
        generalBorder.add(new Label("version", (version != null) ? version : ""));

        //create license label
        String license = getLicenseField(properties);
        generalBorder.add(new Label("license", (license != null) ? license : ""));

        //create keywords label
        Set<String> keywords = properties.get("pypi.keywords");
        // Joins the set with ", ", so {"web", "http"} shows as "web, http", in the set's iteration
        // order.
        generalBorder.add(new Label("keywords", (keywords != null) ? Joiner.on(", ").join(keywords) : ""));

        //create summary label
        String summary = properties.getFirst("pypi.summary");
        generalBorder.add(new Label("summary", (summary != null) ? summary : ""));

        //create categories table
        Set<String> classifiers = properties.get("pypi.classifiers");
        // Copies the classifier set into a list. A missing property passes null, which
        // addCategoriesTable treats like an empty list.
        addCategoriesTable((classifiers != null) ? Lists.newArrayList(classifiers) : null);
    }

    /**
     * Prefers "pypi.license" and falls back to the plain "license" property. Returns null when
     * neither is set, and the caller turns that into an empty label.
     */
    private String getLicenseField(Properties properties) {
        String license = properties.getFirst("pypi.license");
        if (license == null){
            //try getting default property
            license = properties.getFirst("license");
        }
        return license;
    }

    /**
     * The box is hidden, but it still needs children with all five ids so the markup renders.
     * addCategoriesTable(null) adds the hidden categories border.
     */
    private void addEmptyFields(WebMarkupContainer generalBorder) {
        generalBorder.setVisible(false);
        generalBorder.add(new WebMarkupContainer("name"));
        generalBorder.add(new WebMarkupContainer("version"));
        generalBorder.add(new WebMarkupContainer("license"));
        generalBorder.add(new WebMarkupContainer("keywords"));
        generalBorder.add(new WebMarkupContainer("summary"));
        addCategoriesTable(null);
    }

    /**
     * When the path's extension is in PypiNaming's extractable list, the message is only the first
     * two sentences. Otherwise two more lines name the supported extensions and say the data comes
     * from properties.
     */
    private String createCannotExtractMessage(RepoPath packagePath) {
        StringBuilder builder = new StringBuilder("Cannot extract metadata from ");
        builder.append(packagePath.getPath())
                .append(". Some or all metadata might be missing.");
        if (!PypiNaming.isExtractableExtension(packagePath.getPath())){
            builder.append("\nSupported extensions for metadata extraction: ")
                    .append(Joiner.on(", ").join(PypiNaming.EXTRACTABLE_EXTENSIONS))
                    .append("\nDisplayed metadata is taken from file properties.");
        }
        return builder.toString();
    }

    /**
     * Field values are passed to the labels as they are. Only keywords is null-checked and joined
     * with ", ", and the classifiers list goes straight to addCategoriesTable.
     */
    private void createPanelFromMetadata(PypiMetadata metadata) {
        //create empty placeholder for the label
        add(new WebMarkupContainer("emptyLabel"));

        WebMarkupContainer generalBorder = new WebMarkupContainer("generalBorder");
        generalBorder.add(new TitledBorderBehavior("fieldset-border", "Info"));
        add(generalBorder);

        //create name label
        generalBorder.add(new Label("name", metadata.name));

        //create version label
        generalBorder.add(new Label("version", metadata.version));

        //create license label
        generalBorder.add(new Label("license", metadata.license));

        //create keywords label
        generalBorder.add(new Label("keywords", (metadata.keywords != null) ? Joiner.on(", ").join(metadata.keywords) : ""));

        //create summary label
        generalBorder.add(new Label("summary", metadata.summary));

        //create categories table
        addCategoriesTable(metadata.classifiers);
    }

    /**
     * Adds a plain container under the "categoriesTable" id so the markup's id still exists, then
     * hides the whole border.
     */
    private void createEmptyCategoriesTable() {
        WebMarkupContainer categoriesBorder = new WebMarkupContainer("categoriesBorder");
        final WebMarkupContainer categoriesTable = new WebMarkupContainer("categoriesTable");
        categoriesBorder.add(categoriesTable);
        add(categoriesBorder);
        categoriesBorder.setVisible(false);
    }

    private void addCategoriesTable(List<String> classifiers) {
        // A null list and an empty list both give the hidden placeholder instead of a table.
        if (classifiers == null || classifiers.isEmpty()) {
            createEmptyCategoriesTable();
        } else {
            WebMarkupContainer categoriesBorder = new WebMarkupContainer("categoriesBorder");
            categoriesBorder.add(new TitledBorderBehavior("fieldset-border", "Categories"));
            add(categoriesBorder);
            ArrayList<IColumn<CategoryColumn>> columns = Lists.newArrayList();
            // The property expression "category" reads the public field of the same name on each
            // CategoryColumn row.
            columns.add(new PropertyColumn(Model.of("Category"), "category"));
            List<CategoryColumn> categoryColumns = asCategoryColumns(classifiers);
            CategoriesProvider categoriesProvider = new CategoriesProvider(categoryColumns);
            // Shows 10 rows per page, so 23 classifiers give three pages.
            categoriesBorder.add(new SortableTable("categoriesTable", columns, categoriesProvider, 10));
        }
    }

    private List<CategoryColumn> asCategoryColumns(List<String> classifiers) {
        List<CategoryColumn> result = Lists.newArrayListWithCapacity(classifiers.size());
        for (String classifier : classifiers) {
            result.add(new CategoryColumn(classifier));
        }
        return result;
    }

    /**
     * Rows are Serializable because Wicket keeps the table's models with the page state.
     */
    private static class CategoryColumn implements Serializable {
        public String category; //Needs to be named the same as property, see PropertyColumn

        private CategoryColumn(String category) {
            this.category = category;
        }
    }

    /**
     * Keeps a reference to the caller's list and sorts that same list in place.
     */
    private static class CategoriesProvider extends SortableDataProvider<CategoryColumn> {
        private List<CategoryColumn> categories;

        private CategoriesProvider(List<CategoryColumn> categories) {
            this.categories = categories;
        }

        @Override
        public Iterator<? extends CategoryColumn> iterator(int first, int count) {
            // Sorts before slicing, so every page follows the current sort state. With first=10
            // and count=10, rows 10 through 19 of the sorted list are returned.
            ListPropertySorter.sort(categories, getSort());
            List<CategoryColumn> subList = categories.subList(first, (first + count));
            return subList.iterator();
        }

        @Override
        public int size() {
            return categories.size();
        }

        @Override
        public IModel<CategoryColumn> model(CategoryColumn object) {
            // Each row is wrapped directly in a Model, with no detaching or reloading.
            return Model.of(object);
        }
    }
}
