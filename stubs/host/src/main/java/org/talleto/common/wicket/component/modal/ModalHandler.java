// Stand-in for the server core's web UI: the page's modal window, which shows one dialog panel at a time.
package org.talleto.common.wicket.component.modal;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;

public class ModalHandler extends ModalWindow {

    public static final String CONTENT_ID = "content";

    public ModalHandler(String id) {
        super(id);
    }

    /**
     * The modal window of the component's page.
     */
    public static ModalHandler getInstanceFor(Component component) {
        return component.getPage().visitChildren(ModalHandler.class, new IVisitor<ModalHandler, ModalHandler>() {
            @Override
            public void component(ModalHandler handler, IVisit<ModalHandler> visit) {
                visit.stop(handler);
            }
        });
    }

    /**
     * The modal window of the page of the current Ajax request, if any.
     */
    private static ModalHandler current() {
        AjaxRequestTarget target = AjaxRequestTarget.get();
        return target == null || target.getPage() == null ? null : getInstanceFor(target.getPage());
    }

    public static void resizeAndCenterCurrent() {
        ModalHandler handler = current();
        if (handler != null && handler.isShown()) {
            AjaxRequestTarget.get().appendJavaScript("window.dispatchEvent(new Event('resize'));");
        }
    }

    public void setModalPanel(BaseModalPanel<?> panel) {
        setContent(panel);
        if (panel.getWidth() > 0) {
            setInitialWidth(panel.getWidth());
        }
    }

    public void showAsPage(AjaxRequestTarget target) {
        show(target);
    }
}
