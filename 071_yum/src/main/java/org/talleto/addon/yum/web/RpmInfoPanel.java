/*
 * Top-level RPM view for a file. It loads the file's RPM metadata through the internal yum
 * service. When metadata is found, it adds the field, packages and change-log panels, and the last
 * two are collapsible. When none is found, it shows a message instead and fills the three panel
 * slots with empty containers.
 */
package org.talleto.addon.yum.web;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.addon.yum.InternalYumService;
import org.talleto.addon.yum.indexer.ArtifactoryRpmArtifact;
import org.talleto.common.wicket.behavior.collapsible.CollapsibleBehavior;
import org.talleto.fs.FileInfo;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

public class RpmInfoPanel extends Panel {

    public RpmInfoPanel(String panelId, FileInfo fileInfo) {
        super(panelId);

        // The service is looked up from the application context by type, because it is not
        // injected into this component.
        InternalYumService yumService = InternalContextHelper.get().beanForType(InternalYumService.class);
        RpmMetadata metadata = yumService.getMetadataForRepoPath(
                new ArtifactoryRpmArtifact(InternalContextHelper.get(), fileInfo));

        // Added first as an empty placeholder; replaceWith below works only on a component that
        // already has a parent.
        WebMarkupContainer emptyLabel = new WebMarkupContainer("emptyLabel");
        add(emptyLabel);

        if (metadata == null) {
            emptyLabel.replaceWith(new Label("emptyLabel", "Unable to find package info (broken RPM?)."));
            // Placeholders keep every id that the markup expects present, so the page still
            // renders when the metadata is missing.
            add(new WebMarkupContainer("fieldPanel"));
            add(new WebMarkupContainer("packagesPanel"));
            add(new WebMarkupContainer("changeLogPanel"));
        } else {
            RpmInfoFieldPanel fieldPanel = new RpmInfoFieldPanel("fieldPanel", metadata);
            add(fieldPanel);

            RpmInfoPackagesPanel packagesPanel = new RpmInfoPackagesPanel("packagesPanel", metadata);
            // The packages and change-log panels can be collapsed, because they can be long; the
            // field panel always stays open.
            packagesPanel.add(new CollapsibleBehavior());
            add(packagesPanel);

            RpmInfoChangeLogPanel changeLogPanel = new RpmInfoChangeLogPanel("changeLogPanel", metadata);
            changeLogPanel.add(new CollapsibleBehavior());
            add(changeLogPanel);
        }
    }
}
