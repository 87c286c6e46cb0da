// Stand-in for the server core's web UI: a form (the core's adds a token against cross-site posts).
package org.talleto.common.wicket.component.form;

import org.apache.wicket.markup.html.form.Form;

public class SecureForm<T> extends Form<T> {

    public SecureForm(String id) {
        super(id);
    }
}
