// Stand-in for the server core's web UI: what a dialog that edits a property value refreshes once it is saved.
package org.talleto.common.wicket.component.modal.panel;

import java.io.Serializable;

import org.apache.wicket.ajax.AjaxRequestTarget;

public interface EditValueButtonRefreshBehavior extends Serializable {

    void refresh(String[] valueStrings, AjaxRequestTarget target);
}
