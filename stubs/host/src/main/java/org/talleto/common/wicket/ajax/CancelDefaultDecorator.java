// Stand-in for the server core's web UI: an Ajax call decorator that keeps the browser's default action from running.
package org.talleto.common.wicket.ajax;

import org.apache.wicket.ajax.calldecorator.AjaxCallDecorator;

public class CancelDefaultDecorator extends AjaxCallDecorator {

    @Override
    public CharSequence decorateScript(org.apache.wicket.Component component, CharSequence script) {
        return script + "return false;";
    }
}
