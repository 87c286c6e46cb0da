/*
 * Shows the details of a single gem file. The constructor reads the file's stream from the
 * repository and extracts its metadata inside a temporary directory. It then fills an Info
 * fieldset with labels and links, and a Dependencies fieldset with a grouped table. If extraction
 * fails, an error message is recorded and an empty GemInfo is used, so the same components are
 * still built. getDataProvider turns the runtime and development dependency lists into
 * NVPActionableItem rows, and getColumns maps the columns onto those rows' public fields by
 * property name.
 */
package org.talleto.addon.gems.web.info;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.Model;
import org.talleto.addon.gems.helpers.RepoHelper;
import org.talleto.addon.gems.helpers.RubyHelper;
import org.talleto.addon.gems.model.ArtifactoryGemArtifact;
import org.talleto.addon.gems.util.GemsTempDir;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.table.groupable.GroupableTable;
import org.talleto.common.wicket.component.table.groupable.column.GroupableColumn;
import org.talleto.common.wicket.component.table.groupable.provider.GroupableDataProvider;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItemBase;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.action.ShowInTreeAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.servlet.RequestUtils;
import org.talleto.webapp.wicket.actionable.column.ActionsColumn;
import org.talleto.webapp.wicket.actionable.link.ActionLink;
import org.talleto.webapp.wicket.util.ItemCssClass;
import org.jalrenor.metadata.extractor.GemFileInfoExtractor;
import org.jalrenor.metadata.extractor.model.GemDependenciesInfo;
import org.jalrenor.metadata.extractor.model.GemDependencyInfo;
import org.jalrenor.metadata.extractor.model.GemInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Info panel for Ruby Gems artifacts
 */
public class GemsInfoPanel extends Panel {
    private static final Logger log = LoggerFactory.getLogger(GemsInfoPanel.class);
    /**
     * Page size passed to the dependencies table.
     */
    public static final int ROWS_PER_PAGE = 100;

    /**
     * Lombok's SneakyThrows lets checked exceptions leave the constructor undeclared; this covers
     * the stream lookup, which runs before the try block and so is not caught there.
     */
    @SneakyThrows
    public GemsInfoPanel(String id, RepoPath repoPath) {
        super(id);
        RepositoryService repoService = ContextHelper.get().beanForType(RepositoryService.class);
        RubyHelper helper = ContextHelper.get().beanForType(RubyHelper.class);
        String repoPathKey = repoPath.getRepoKey();

        String repoUri = RequestUtils.getWicketServletContextUrl();
        // The download link is the servlet context URL, the repository key and the item path
        // joined with "/", such as context + "/libs/" + "gems/foo-1.0.gem".
        String gemUri = Joiner.on("/").join(repoUri, repoPathKey, repoPath.getPath());

        GemInfo gemInfo;
        InputStream inputStream = RepoHelper.getResourceStream(repoPathKey, repoPath.getPath(), repoService);
        // Try-with-resources closes the temporary directory after extraction, whether it succeeds
        // or throws.
        try (GemsTempDir tempDir = new GemsTempDir("gemInfoPanel")) {
            ArtifactoryGemArtifact artifactoryGemArtifact = new ArtifactoryGemArtifact(inputStream);
            gemInfo = new GemFileInfoExtractor(tempDir).extract(artifactoryGemArtifact);
        } catch (Exception e) {
            error("Could not extract RubyGem info");
            log.error("Could not extract RubyGem info", e);
            // The empty GemInfo lets every label and row below still be created when the gem could
            // not be read.
            gemInfo = new GemInfo();
        }

        Component emptyLabel = new WebMarkupContainer("emptyLabel");
        add(emptyLabel);

        WebMarkupContainer generalBorder = new WebMarkupContainer("generalBorder");
        generalBorder.add(new TitledBorderBehavior("fieldset-border", "Info"));
        add(generalBorder);
        generalBorder.add(new Label("name", gemInfo.getName()));
        generalBorder.add(new Label("version", gemInfo.getVersion()));
        generalBorder.add(new Label("platform", gemInfo.getPlatform()));
        generalBorder.add(new Label("summary", gemInfo.getSummary()));
        generalBorder.add(new Label("authors", gemInfo.getAuthors()));

        WebMarkupContainer homepageRow = new WebMarkupContainer("homepageRow");
        homepageRow.add(new ExternalLink("homepage", gemInfo.getHomepage(), gemInfo.getHomepage()));
        // The homepage row and the license row below are hidden when the value is null, empty or
        // whitespace.
        homepageRow.setVisible(StringUtils.isNotBlank(gemInfo.getHomepage()));
        generalBorder.add(homepageRow);

        WebMarkupContainer licenseRow = new WebMarkupContainer("licenseRow");
        licenseRow.add(new Label("license", gemInfo.getLicense()));
        licenseRow.setVisible(StringUtils.isNotBlank(gemInfo.getLicense()));
        generalBorder.add(licenseRow);

        // The link text is the repository path id, and its target is the gemUri built above.
        generalBorder.add(new ExternalLink("repoPathLink", gemUri, new StringBuilder().append(repoPath.getId()).toString()));
        generalBorder.add(new HelpBubble("repoPathLink.help", "Copy this link to directly download this item."));
        generalBorder.add(new Label("info", gemInfo.getInfo()));

        WebMarkupContainer dependenciesBorder = new WebMarkupContainer("dependenciesBorder");
        dependenciesBorder.add(new TitledBorderBehavior("fieldset-border", "Dependencies"));
        add(dependenciesBorder);

        // Overriding isGroupExpanded to return true keeps every dependency group open, with no
        // collapsed state.
        GroupableTable<NVPActionableItem> dependenciesTable = new GroupableTable<NVPActionableItem>("dependenciesTable", getColumns(), getDataProvider(gemInfo),
                ROWS_PER_PAGE) {
            @Override
            public boolean isGroupExpanded(Item groupRowItem) {
                return true;
            }
        };
        dependenciesBorder.add(dependenciesTable);
    }


    /**
     * Runtime dependencies are added before development ones, and a null list of either kind is
     * skipped. For runtime [rake] and development [rspec] it builds two rows, typed "Runtime" and
     * "Development". The rows are sorted by name in descending order and grouped on the type
     * property with an ascending sort parameter.
     */
    public GroupableDataProvider<NVPActionableItem> getDataProvider(GemInfo gemInfo) {
        List<NVPActionableItem> data = Lists.newArrayList();
        GemDependenciesInfo dependencies = gemInfo.getDependencies();
        if (dependencies != null) {
            if (dependencies.getRuntime() != null) {
                for (GemDependencyInfo dep : dependencies.getRuntime()) {
                    NVPActionableItem nvpActionableItem = getNvpActionableItem(dep, "Runtime");
                    data.add(nvpActionableItem);
                }
            }

            if (dependencies.getDevelopment() != null) {
                for (GemDependencyInfo dep : dependencies.getDevelopment()) {
                    NVPActionableItem nvpActionableItem = getNvpActionableItem(dep, "Development");
                    data.add(nvpActionableItem);
                }
            }
        }
        GroupableDataProvider<NVPActionableItem> dataProvider = new GroupableDataProvider<>(data);
        dataProvider.setSort("name", SortOrder.DESCENDING);
        dataProvider.setGroupParam(new SortParam("type", true));
        return dataProvider;
    }

    /**
     * The version column shows the dependency's requirements string, and rows carry no repository
     * path.
     */
    private NVPActionableItem getNvpActionableItem(GemDependencyInfo dep, String type) {
        String depName = dep.getName();
        String depVersion = dep.getRequirements();
        return new NVPActionableItem(null, depName, depVersion, type);
    }

    /**
     * Each column's sort and property expressions ("name", "version", "type") resolve to the
     * public final fields of NVPActionableItem, so renaming a field breaks the matching column.
     * Type is a GroupableColumn because the data provider groups on it.
     */
    public List<IColumn<NVPActionableItem>> getColumns() {
        final List<IColumn<NVPActionableItem>> columns = Lists.newArrayList();

        columns.add(new PropertyColumn<NVPActionableItem>(Model.of("Name"), "name", "name"));
        columns.add(new PropertyColumn<NVPActionableItem>(Model.of("Version"), "version", "version"));

        GroupableColumn<NVPActionableItem> type = new GroupableColumn<>(Model.of("Type"), "type", "type");
        columns.add(type);
        return columns;
    }

    /**
     * An actionable class to hold the gem dependencies of the actual file
     */
    public static class NVPActionableItem extends RepoAwareActionableItemBase {
        /**
         * These public final fields are what the table's property expressions read for each row.
         */
        public final RepoPath repoPath;
        public final String name;
        public final String version;
        public final String type;


        /**
         * The repository path is both passed to the base class and kept in this object's own
         * field.
         */
        protected NVPActionableItem(RepoPath repoPath, String name, String version, String type) {
            super(repoPath);
            this.repoPath = repoPath;
            this.name = name;
            this.version = version;
            this.type = type;
        }

        @Override
        public String getDisplayName() {
            return getRepoPath().getName();
        }

        @Override
        public String getCssClass() {
            // Every dependency row uses the gem item CSS class, whatever its type.
            return ItemCssClass.gem.getCssClass();
        }

        @Override
        public void filterActions(AuthorizationService authService) {
        }
    }

    private ActionsColumn<NVPActionableItem> buildActionColumn() {
        return new ActionsColumn<NVPActionableItem>("") {

            @Override
            protected Collection<? extends AbstractLink> getLinks(NVPActionableItem actionable, String panelId) {
                Collection<AbstractLink> links = Lists.newArrayList(super.getLinks(actionable, panelId));
                TitledAjaxLink nadaAction = new ActionLink(panelId, new ItemAction("action") {
                    @Override
                    public void onAction(ItemEvent evt) {
                    }
                }, actionable);
                nadaAction.add(new CssClass("addon-gems"));
                links.add(nadaAction);
                // The show-in-tree link is added only for items that have a repository path, since
                // it needs a location to open.
                if (actionable.getRepoPath() != null) {
                    links.add(new ActionLink(panelId, new ShowInTreeAction(), actionable));
                }
                return links;
            }
        };
    }
}
