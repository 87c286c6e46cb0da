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
}
