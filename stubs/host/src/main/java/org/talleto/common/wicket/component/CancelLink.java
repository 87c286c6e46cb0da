// Stand-in for the server core's web UI: the "Cancel" button of a form, which leaves the form unsaved.
package org.talleto.common.wicket.component;

import org.apache.wicket.markup.html.form.Form;
import org.talleto.common.wicket.component.links.TitledAjaxLink;

public abstract class CancelLink extends TitledAjaxLink {

    public CancelLink(Form<?> form) {
        super("cancel", "Cancel");
    }
}
