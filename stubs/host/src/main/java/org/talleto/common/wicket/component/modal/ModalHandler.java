// Stand-in for the server core's web UI: the page's modal window, which shows one dialog panel at a time.
package org.talleto.common.wicket.component.modal;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.IMarkupCacheKeyProvider;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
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

    /**
     * Shows the panel; one built with another id than the content id is held in a content panel.
     */
    public void setModalPanel(BaseModalPanel<?> panel) {
        if (CONTENT_ID.equals(panel.getId())) {
            setContent(panel);
        } else {
            setContent(new Content(panel));
        }
        if (panel.getWidth() > 0) {
            setInitialWidth(panel.getWidth());
        }
    }

    public void showAsPage(AjaxRequestTarget target) {
        show(target);
    }

    /**
     * The content of the modal window for a dialog panel that has an id of its own: markup holding that id.
     */
    private static class Content extends Panel implements IMarkupResourceStreamProvider, IMarkupCacheKeyProvider {

        Content(BaseModalPanel<?> panel) {
            super(CONTENT_ID);
            add(panel);
        }

        @Override
        public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
            return new StringResourceStream(
                    "<wicket:panel><div wicket:id=\"" + get(0).getId() + "\"></div></wicket:panel>");
        }

        @Override
        public String getCacheKey(MarkupContainer container, Class<?> containerClass) {
            return null;
        }
    }
}
