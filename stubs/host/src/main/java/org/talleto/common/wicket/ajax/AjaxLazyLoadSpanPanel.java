// Stand-in for the server core's web UI: a panel whose content is loaded by a later Ajax request.
package org.talleto.common.wicket.ajax;

import org.apache.wicket.extensions.ajax.markup.html.AjaxLazyLoadPanel;

public abstract class AjaxLazyLoadSpanPanel extends AjaxLazyLoadPanel {

    protected AjaxLazyLoadSpanPanel(String id) {
        super(id);
    }
}
