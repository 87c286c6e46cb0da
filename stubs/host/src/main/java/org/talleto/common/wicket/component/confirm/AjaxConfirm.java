// Stand-in for the server core's web UI: asks the user to confirm, in the browser, and calls the dialog back with the
// answer in a second Ajax request.
package org.talleto.common.wicket.component.confirm;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.request.cycle.RequestCycle;

public class AjaxConfirm {

    private static final AjaxConfirm INSTANCE = new AjaxConfirm();

    public static AjaxConfirm get() {
        return INSTANCE;
    }

    /**
     * Asks the question of the current Ajax request's page; the answer comes back to {@code dialog.onConfirm}.
     */
    public void confirm(ConfirmDialog dialog) {
        AjaxRequestTarget target = AjaxRequestTarget.get();
        Component page = target.getPage();
        AbstractDefaultAjaxBehavior answer = new AbstractDefaultAjaxBehavior() {
            @Override
            protected void respond(AjaxRequestTarget answerTarget) {
                boolean approved = RequestCycle.get().getRequest().getQueryParameters()
                        .getParameterValue("approved").toBoolean(false);
                getComponent().remove(this);
                dialog.onConfirm(approved, answerTarget);
            }
        };
        page.add(answer);
        target.appendJavaScript("wicketAjaxGet('" + answer.getCallbackUrl() + "&approved=' + confirm('"
                + dialog.getMessage().replace("\\", "\\\\").replace("'", "\\'") + "'), null, null, null);");
    }
}
