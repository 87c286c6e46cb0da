/*
 * Renders a read-only panel describing a Bower package from the bower.json metadata that
 * BowerService returns for the file's repo path. When the metadata is valid, it fills an "Info"
 * section with the name, description, version, license, keywords and repository link, and adds
 * sortable tables for dependencies, main files and ignored files. When the metadata is invalid, it
 * shows an error label and builds empty containers under every id, so the component tree is the
 * same in both branches. Each table is backed by an in-memory list wrapped in a small sortable
 * data provider.
 */
package org.talleto.addon.bower.web;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.addon.bower.BowerService;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;
import org.talleto.fs.FileInfo;
import org.talleto.spring.InternalContextHelper;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.bower.model.BowerMetadata;

public class BowerInfoPanel extends Panel{
    private static final Pattern GIT_URL =
            Pattern.compile("(?:https?:\\/\\/|git(?::\\/\\/|@))(gist.github.com|github.com)[:\\/](.*?)(?:.git)?$");

    public BowerInfoPanel(String id, FileInfo fileInfo) {
        super(id);
        WebMarkupContainer emptyLabel = new WebMarkupContainer("emptyLabel");
        add(emptyLabel);
        BowerService bowerService =
                InternalContextHelper.get().beanForType(BowerService.class);
        BowerMetadata metadata = bowerService.getBowerMetadata(fileInfo.getRepoPath());
        // Invalid metadata replaces the placeholder with an error message and registers empty
        // containers. The borders get no titled behaviour here, so only the message carries
        // content.
        if (!metadata.isValid()) {
            // print no data
            emptyLabel.replaceWith(new Label("emptyLabel", "Unable to find bower.json (broken tarball?)."));
            // These placeholders use the same ids as the valid branch, including the nested row
            // children and the three table borders, so each id exists whatever the metadata state.
            WebMarkupContainer generalBorder = new WebMarkupContainer("generalBorder");
            generalBorder.add(new WebMarkupContainer("bowerName"));
            generalBorder.add(new WebMarkupContainer("bowerDescription"));
            generalBorder.add(new WebMarkupContainer("bowerVersion"));
            WebMarkupContainer licenseRow = new WebMarkupContainer("licenseRow");
            licenseRow.add(new WebMarkupContainer("license"));
            generalBorder.add(licenseRow);
            generalBorder.add(new WebMarkupContainer("keywords"));
            WebMarkupContainer repositoryRow = new WebMarkupContainer("repositoryRow");
            repositoryRow.add(new WebMarkupContainer("repository"));
            generalBorder.add(repositoryRow);
            WebMarkupContainer dependenciesBorder = new WebMarkupContainer("dependenciesBorder");
            dependenciesBorder.add(new WebMarkupContainer("dependenciesTable"));
            add(dependenciesBorder);
            WebMarkupContainer mainFilesBorder = new WebMarkupContainer("mainFilesBorder");
            mainFilesBorder.add(new WebMarkupContainer("mainFilesTable"));
            add(mainFilesBorder);
            WebMarkupContainer ignoredFilesBorder = new WebMarkupContainer("ignoredFilesBorder");
            ignoredFilesBorder.add(new WebMarkupContainer("ignoredFilesTable"));
            add(ignoredFilesBorder);
            add(generalBorder);
        } else {
            WebMarkupContainer generalBorder = new WebMarkupContainer("generalBorder");
            generalBorder.add(new TitledBorderBehavior("fieldset-border", "Info"));
            add(generalBorder);
            generalBorder.add(new Label("bowerName", metadata.name));
            generalBorder.add(new Label("bowerDescription", metadata.description));
            generalBorder.add(new Label("bowerVersion", metadata.version));
            WebMarkupContainer licenseRow = new WebMarkupContainer("licenseRow");
            JsonNode license = metadata.license;
            String licenseText = null;
            // Only a plain string license is shown. An object or array license leaves licenseText
            // null, which hides the whole row.
            if (license != null && license.isTextual()) {
                licenseText = license.asText();
            }
            licenseRow.add(new Label("license", licenseText));
            licenseRow.setVisible(StringUtils.isNotBlank(licenseText));
            generalBorder.add(licenseRow);
            JsonNode keywordsNode = metadata.keywords;
            String keywords = "";
            // Array entries are joined with ", ", so ["ui","grid"] shows as "ui, grid". A missing
            // or non-array value leaves an empty label that stays visible.
            if (keywordsNode != null && keywordsNode.isArray()) {
                List<String> keywordList = Lists.newArrayList();
                for (JsonNode keywordNode : keywordsNode) {
                    keywordList.add(keywordNode.asText());
                }
                keywords = Joiner.on(", ").join(keywordList);
            }
            generalBorder.add(new Label("keywords", keywords));
            WebMarkupContainer repositoryRow = new WebMarkupContainer("repositoryRow");
            JsonNode repository = metadata.repository;
            String repositoryText = null;
            if (repository != null && repository.isTextual()) {
                repositoryText = repository.asText();
                // Only a string repository field is considered. If it matches GIT_URL, the text is
                // rewritten to an https URL; otherwise it is shown as given.
                Matcher matcher = GIT_URL.matcher(repositoryText);
                if (matcher.matches()) {
                    repositoryText = new StringBuilder("https://").append(matcher.group(1))
                            .append("/").append(matcher.group(2)).toString();
                }
            }
            // The link gets an href only for http or https text. Other values, such as an
            // unmatched git URL, render as link text without a target, and the row hides when the
            // text is blank.
            String repositoryHref = isWebUrl(repositoryText) ? repositoryText : null;
            repositoryRow.add(new ExternalLink("repository", repositoryHref, repositoryText));
            repositoryRow.setVisible(StringUtils.isNotBlank(repositoryText));
            generalBorder.add(repositoryRow);
            // The dependencies object is converted to a JsonNode tree so that its fields can be
            // walked as name/version pairs.
            addDependenciesTable(new ObjectMapper().valueToTree(metadata.dependencies));
            // The prefix builds the component ids, so "main" targets mainFilesBorder and
            // mainFilesTable, and "ignored" targets ignoredFilesBorder and ignoredFilesTable.
            addMainFilesTable(metadata.main, "main", "Main Files");
            addMainFilesTable(metadata.ignore, "ignored", "Ignored Files");
        }
    }

    private static boolean isWebUrl(String url) {
        return url != null
                && (StringUtils.startsWithIgnoreCase(url, "http://") || StringUtils.startsWithIgnoreCase(url, "https://"));
    }

    /**
     * Adds the "Dependencies" border and a table paged at 10 rows. With a null node the table is
     * still created, just with no rows.
     */
    private void addDependenciesTable(JsonNode dependencies) {
        WebMarkupContainer dependenciesBorder = new WebMarkupContainer("dependenciesBorder");
        dependenciesBorder.add(new TitledBorderBehavior("fieldset-border", "Dependencies"));
        add(dependenciesBorder);
        List<DependencyColumn> models = Lists.newArrayList();
        if (dependencies != null) {
            // Each field name is the package name, and the field value read with asText is shown
            // as its version.
            Iterator<Map.Entry<String, JsonNode>> fields = dependencies.getFields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> dependency = fields.next();
                String name = dependency.getKey();
                String version = dependency.getValue().asText();
                models.add(new DependencyColumn(name, version));
            }
        }
        SortableDataProvider<DependencyColumn> dependenciesDataProvider = new DependencyDataProvider(models);
        List<IColumn<DependencyColumn>> columns = Lists.newArrayList();
        columns.add(new PropertyColumn(Model.of("Name"), "name", "name"));
        columns.add(new PropertyColumn(Model.of("Version"), "version", "version"));
        dependenciesBorder.add(new SortableTable("dependenciesTable", columns, dependenciesDataProvider, 10));
    }

    /**
     * Accepts either an array of file names or a single string, as bower's main and ignore fields
     * allow. Any other node type produces an empty table under the given title.
     */
    private void addMainFilesTable(JsonNode main, String prefix, String title) {
        WebMarkupContainer filesBorder = new WebMarkupContainer(prefix + "FilesBorder");
        filesBorder.add(new TitledBorderBehavior("fieldset-border", title));
        add(filesBorder);
        List<FileColumn> models = Lists.newArrayList();
        if (main != null) {
            if (main.isArray()) {
                for (JsonNode fileNode : main) {
                    models.add(new FileColumn(fileNode.getTextValue()));
                }
            } else if (main.isTextual()) {
                models.add(new FileColumn(main.getTextValue()));
            }
        }
        SortableDataProvider<FileColumn> filesDataProvider = new FilesDataProvider(models);
        List<IColumn<FileColumn>> columns = Lists.newArrayList();
        columns.add(new PropertyColumn(Model.of("Filename"), "name", "name"));
        filesBorder.add(new SortableTable(prefix + "FilesTable", columns, filesDataProvider, 10));
    }

    /**
     * Serves a fixed list of file rows, initially sorted by name ascending.
     */
    private static class FilesDataProvider extends SortableDataProvider<FileColumn> {
        private List<FileColumn> files;

        public FilesDataProvider(List<FileColumn> files) {
            this.files = files;
            setSort("name", SortOrder.ASCENDING);
        }

        /**
         * Sorts the shared list in place by the current sort state on every call, then returns the
         * requested window. For example, first=10 and count=5 yields rows 10 to 14.
         */
        public Iterator<FileColumn> iterator(int first, int count) {
            ListPropertySorter.sort(files, getSort());
            List<FileColumn> listToReturn = files.subList(first, first + count);
            return listToReturn.iterator();
        }

        public int size() {
            return files.size();
        }

        /**
         * Wraps the row directly in a plain Model, which is why the row classes are Serializable.
         */
        public IModel<FileColumn> model(FileColumn object) {
            return new Model(object);
        }
    }

    /**
     * Same paging and sorting scheme as FilesDataProvider, applied to dependency rows.
     */
    private static class DependencyDataProvider extends SortableDataProvider<DependencyColumn> {
        private List<DependencyColumn> dependencies;

        public DependencyDataProvider(List<DependencyColumn> dependencies) {
            this.dependencies = dependencies;
            setSort("name", SortOrder.ASCENDING);
        }

        public Iterator<DependencyColumn> iterator(int first, int count) {
            ListPropertySorter.sort(dependencies, getSort());
            // The window is taken from the freshly sorted list, so page contents follow the chosen
            // column order.
            List<DependencyColumn> listToReturn = dependencies.subList(first, first + count);
            return listToReturn.iterator();
        }

        public int size() {
            return dependencies.size();
        }

        public IModel<DependencyColumn> model(DependencyColumn object) {
            return new Model(object);
        }
    }

    /**
     * Public fields are what the PropertyColumn expressions "name" and "version" read.
     */
    private static class DependencyColumn implements Serializable {
        public String name;
        public String version;

        public DependencyColumn(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    /**
     * One row per file path; "name" is read by the Filename column.
     */
    private static class FileColumn implements Serializable {
        public String name;

        public FileColumn(String name) {
            this.name = name;
        }
    }
}
