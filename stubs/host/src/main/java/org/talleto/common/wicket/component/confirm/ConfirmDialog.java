// Stand-in for the server core's web UI: a yes/no question put to the user, and what to do with the answer.
package org.talleto.common.wicket.component.confirm;

import org.apache.wicket.ajax.AjaxRequestTarget;

public abstract class ConfirmDialog {

    public abstract String getMessage();

    public abstract void onConfirm(boolean approved, AjaxRequestTarget target);
}
