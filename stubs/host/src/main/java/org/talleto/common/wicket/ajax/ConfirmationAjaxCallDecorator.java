// Stand-in for the server core's web UI: an Ajax call decorator that asks the browser user to confirm before the call.
package org.talleto.common.wicket.ajax;

import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.calldecorator.AjaxPreprocessingCallDecorator;

public class ConfirmationAjaxCallDecorator extends AjaxPreprocessingCallDecorator {

    private final String message;

    public ConfirmationAjaxCallDecorator(IAjaxCallDecorator delegate, String message) {
        super(delegate);
        this.message = message;
    }

    /**
     * Cancelling the confirmation sends no request.
     */
    @Override
    public CharSequence preDecorateScript(CharSequence script) {
        String escaped = message.replace("\\", "\\\\").replace("'", "\\'");
        return "if (!confirm('" + escaped + "')) return false; " + script;
    }
}
