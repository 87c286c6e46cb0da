// Stand-in for the server core's web UI: the content of a modal dialog, with its size and the field focused first.
package org.talleto.common.wicket.component.modal.panel;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.common.wicket.component.modal.ModalHandler;

public class BaseModalPanel<E> extends Panel {

    private int width;
    private Component defaultFocusField;

    public BaseModalPanel() {
        super(ModalHandler.CONTENT_ID);
    }

    public BaseModalPanel(String id) {
        super(id);
    }

    /**
     * Closes the modal window that shows this panel.
     */
    public void close(org.apache.wicket.ajax.AjaxRequestTarget target) {
        ModalHandler handler = ModalHandler.getInstanceFor(this);
        if (handler != null) {
            handler.close(target);
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setDefaultFocusField(Component defaultFocusField) {
        this.defaultFocusField = defaultFocusField;
    }

    public Component getDefaultFocusField() {
        return defaultFocusField;
    }

    protected String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setInitialWidth(int width) {
        setWidth(width);
    }

    /**
     * Told when the dialog is closed.
     */
    public void onClose(org.apache.wicket.ajax.AjaxRequestTarget target) {
    }
}
