/*
 * Binds a repository descriptor to this panel through a compound property model, so each child
 * resolves its value from the property named by its id. The drag-and-drop selection edits the
 * entity's "propertySets" against the given list of available sets, and a bubble shows schema help
 * for that same field.
 */
package org.talleto.addon.properties.config.repo;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.talleto.common.wicket.component.dnd.select.sorted.SortedDragDropSelection;
import org.talleto.descriptor.Descriptor;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.page.config.SchemaHelpModel;

public class RepoConfigPropertySetsPanel extends Panel {
    public RepoConfigPropertySetsPanel(String panelId, RealRepoDescriptor entity,
            List<PropertySet> available) {
        super(panelId, new CompoundPropertyModel(entity));

        add(new SortedDragDropSelection("propertySets", available));
        // getDefaultModelObject() returns the entity passed to super, so the help model must be
        // built after super has set the model.
        add(new SchemaHelpBubble("propertySetsHelp",
                new SchemaHelpModel((Descriptor) getDefaultModelObject(), "propertySets")));
    }
}
