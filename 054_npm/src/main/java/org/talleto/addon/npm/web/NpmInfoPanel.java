/*
 * Builds a read-only view of an npm package's metadata for a repository file, loading it through
 * NpmService in the constructor. If the metadata is invalid, only a message is shown and the two
 * bordered sections become empty containers. Otherwise an "Info" section lists name, version,
 * license, keywords, repository, npm version and description, and a "Dependencies" section shows a
 * sortable table of ten rows per page. Optional JSON fields are read only when they have the
 * expected node type, and their rows are hidden when the resulting text is blank. The table rows
 * are DependencyColumn beans served by DependencyDataProvider.
 */
package org.talleto.addon.npm.web;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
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
import org.talleto.addon.npm.NpmService;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;
import org.talleto.fs.FileInfo;
import org.talleto.spring.InternalContextHelper;
import org.codehaus.jackson.JsonNode;
import org.jalrenor.repomd.npm.model.NpmMetadata;

@SuppressWarnings("unchecked")
public class NpmInfoPanel extends Panel {

    private static final Pattern GIT_URL = Pattern.compile("(?:https?:\\/\\/|git(?::\\/\\/|@))(gist.github.com|github.com)[:\\/](.*?)(?:.git)?$");

    /**
     * A repository string becomes a clickable href only if it starts with one of these schemes
     * followed by "://", matched case-insensitively.
     */
    private static final Pattern LINKABLE_URL = Pattern.compile("^(?:https?|git|ssh|git\\+(?:ssh|https?))://.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public NpmInfoPanel(String id, FileInfo fileInfo) {
        super(id);

        WebMarkupContainer emptyLabel = new WebMarkupContainer("emptyLabel");
        add(emptyLabel);

        NpmService npmService = InternalContextHelper.get().beanForType(NpmService.class);
        NpmMetadata metadata = npmService.getNpmMetadata(fileInfo.getRepoPath());

        // Both branches add all three ids (emptyLabel, generalBorder, dependenciesBorder), so
        // every component the markup expects exists whichever way the check goes.
        if (!metadata.isValid()){
            emptyLabel.replaceWith(new Label("emptyLabel", String.format("Unable to find package info (broken tarball?).")));
            add(new WebMarkupContainer("generalBorder"));
            add(new WebMarkupContainer("dependenciesBorder"));
        } else {
            WebMarkupContainer generalBorder = new WebMarkupContainer("generalBorder");
            generalBorder.add(new TitledBorderBehavior("fieldset-border", "Info"));
            add(generalBorder);

            generalBorder.add(new Label("name", metadata.name));
            generalBorder.add(new Label("version", metadata.version));
            WebMarkupContainer licenseRow = new WebMarkupContainer("licenseRow");
            JsonNode licenseNode = metadata.license;
            String license = null;
            // Only a plain string license is shown; an object or array node leaves license null,
            // which hides the row.
            if (licenseNode != null && licenseNode.isTextual()){
                license = licenseNode.asText();
            }
            licenseRow.add(new Label("license", license));
            licenseRow.setVisible(StringUtils.isNotBlank(license));
            generalBorder.add(licenseRow);
            JsonNode keywordsNode = metadata.keywords;
            String keywords = "";
            if (keywordsNode != null && keywordsNode.isArray()){
                // Each array element is turned into text and joined, so ["a","b"] becomes "a, b";
                // a missing or non-array node leaves the label empty but still visible.
                keywords = Joiner.on(", ").join(Iterators.transform(keywordsNode.getElements(), JsonNode::asText));
            }
            generalBorder.add(new Label("keywords", keywords));
            WebMarkupContainer repositoryRow = new WebMarkupContainer("repositoryRow");
            JsonNode repositoryNode = metadata.repository;
            String repository = null;
            String repositoryUrl = null;
            if (repositoryNode != null && repositoryNode.isTextual()){
                repository = repositoryNode.asText();
                repositoryUrl = repository;
                Matcher m = GIT_URL.matcher(repository);
                if (m.matches()){
                    repositoryUrl = "https://" + m.group(1) + "/" + m.group(2);
                }
            }
            // A value without a recognised scheme, such as "github:a/b", still appears as link
            // text but gets a null href.
            String repositoryHref = isLinkableUrl(repositoryUrl) ? repositoryUrl : null;
            repositoryRow.add(new ExternalLink("repository", repositoryHref, repositoryUrl));
            // Visibility depends on the raw repository string, not on whether a usable link was
            // found.
            repositoryRow.setVisible(StringUtils.isNotBlank(repository));
            generalBorder.add(repositoryRow);
            WebMarkupContainer npmVersionRow = new WebMarkupContainer("npmVersionRow");
            JsonNode npmVersionNode = metadata._npmVersion;
            String npmVersion = null;
            if (npmVersionNode != null && npmVersionNode.isTextual()){
                npmVersion = npmVersionNode.asText();
            }
            npmVersionRow.add(new Label("npmVersion", npmVersion));
            npmVersionRow.setVisible(StringUtils.isNotBlank(npmVersion));
            generalBorder.add(npmVersionRow);
            generalBorder.add(new Label("description", metadata.description));

            WebMarkupContainer dependenciesBorder = new WebMarkupContainer("dependenciesBorder");
            dependenciesBorder.add(new TitledBorderBehavior("fieldset-border", "Dependencies"));
            add(dependenciesBorder);

            List<IColumn<DependencyColumn>> columns = Lists.newArrayList();
            columns.add(new PropertyColumn(Model.of("Name"), "name", "name"));
            columns.add(new PropertyColumn(Model.of("Version"), "version", "version"));

            List<DependencyColumn> models = resolveDependencyColumnModels(metadata.dependencies);
            SortableDataProvider<DependencyColumn> dependenciesDataProvider = new DependencyDataProvider(models);
            dependenciesBorder.add(new SortableTable("dependenciesTable", columns, dependenciesDataProvider, 10));
        }
    }

    /**
     * Null-safe, so a missing repository simply produces no href.
     */
    private static boolean isLinkableUrl(String url) {
        return url != null && LINKABLE_URL.matcher(url).matches();
    }

    /**
     * Null dependencies give an empty table. Each key becomes the dependency name and its value
     * the version.
     */
    private List<DependencyColumn> resolveDependencyColumnModels(Map<String, String> dependencies) {
        List<DependencyColumn> models = Lists.newArrayList();
        if (dependencies == null)
            return models;

        for (Map.Entry<String, String> dependency : dependencies.entrySet()) {
            models.add(new DependencyColumn(dependency.getKey(), dependency.getValue()));
        }
        return models;
    }

    /**
     * Row bean for the dependencies table; the name and version getters are what the two
     * PropertyColumns and the sorter read by property name.
     */
    private static class DependencyColumn implements Serializable {
        public String name;
        public String version;

        public DependencyColumn(String name, String version) {
            this.name = name;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * Serves the dependency rows to SortableTable and starts sorted by name, ascending.
     */
    private static class DependencyDataProvider extends SortableDataProvider<DependencyColumn> {
        private List<DependencyColumn> dependencies;

        public DependencyDataProvider(List<DependencyColumn> dependencies) {
            this.dependencies = dependencies;
            setSort("name", SortOrder.ASCENDING);
        }

        @Override
        public Iterator<DependencyColumn> iterator(int first, int count) {
            // Sorts the shared list in place on every call so the requested window reflects the
            // current sort, then returns the slice covering rows first to first + count - 1; for
            // example first = 10 and count = 10 returns rows 10 to 19.
            ListPropertySorter.sort(dependencies, getSort());
            List<DependencyColumn> listToReturn =
                    dependencies.subList(first, first + count);
            return listToReturn.iterator();
        }
        @Override
        public int size() {
            return dependencies.size();
        }

        @Override
        public IModel<DependencyColumn> model(DependencyColumn object) {
            return new Model(object);
        }
    }
}
