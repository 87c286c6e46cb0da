// Stand-in for the server core's web UI: an Ajax call decorator that shows no busy indicator.
package org.talleto.common.wicket.ajax;

import org.apache.wicket.ajax.calldecorator.AjaxCallDecorator;

public class NoAjaxIndicatorDecorator extends AjaxCallDecorator {

    @Override
    public CharSequence decorateScript(org.apache.wicket.Component component, CharSequence script) {
        return "this.noAjaxIndicator=true;" + script;
    }
}
