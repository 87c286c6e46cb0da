// Stand-in for the server core's web UI: a page of the signed-in part of the UI, with its name, a feedback panel and
// the modal window its dialogs open in.
package org.talleto.webapp.wicket.page.base;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.AbstractReadOnlyModel;

public abstract class AuthenticatedPage extends WebPage {

    protected AuthenticatedPage() {
        add(new Label("pageName", new AbstractReadOnlyModel<String>() {
            @Override
            public String getObject() {
                return getPageName();
            }
        }));
        add(new FeedbackPanel("feedback").setOutputMarkupId(true));
        add(new org.talleto.common.wicket.component.modal.ModalHandler("modalHandler"));
    }

    public abstract String getPageName();
}
