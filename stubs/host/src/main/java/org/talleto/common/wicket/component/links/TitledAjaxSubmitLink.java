// Stand-in for the server core's web UI: an Ajax submit link with a title.
package org.talleto.common.wicket.component.links;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.markup.html.form.Form;

public abstract class TitledAjaxSubmitLink extends AjaxSubmitLink {

    private final String title;

    public TitledAjaxSubmitLink(String id, String title, Form<?> form) {
        super(id, form);
        this.title = title;
    }

    /**
     * A link that submits the form it is in.
     */
    public TitledAjaxSubmitLink(String id, String title) {
        super(id);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    protected abstract void onSubmit(AjaxRequestTarget target, Form<?> form);

    @Override
    protected void onError(AjaxRequestTarget target, Form<?> form) {
    }
}
