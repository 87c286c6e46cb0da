// Stand-in for the server core: the properties web add-on as the licences add-on calls it (the dialog that edits the
// value of one property of a path).
package org.talleto.addon.wicket;

import java.util.List;

import org.talleto.addon.Addon;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;

public interface PropertiesWebAddon extends Addon {

    BaseModalPanel getEditPropertyPanel(EditValueButtonRefreshBehavior refreshBehavior, PropertyItem propertyItem,
            List<PredefinedValue> values);

    /**
     * The properties tab of a file or folder.
     */
    org.apache.wicket.extensions.markup.html.tabs.ITab getPropertiesTabPanel(org.talleto.fs.ItemInfo itemInfo);

    /**
     * The properties tab of a folder of saved search results (the properties of the files under it).
     */
    org.apache.wicket.extensions.markup.html.tabs.ITab getSearchPropertiesTabPanel(org.talleto.fs.FolderInfo folderInfo,
            List<org.talleto.fs.FileInfo> decendents);
}
