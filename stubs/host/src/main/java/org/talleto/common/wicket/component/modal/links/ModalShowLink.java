// Stand-in for the server core's web UI: a link that opens a dialog panel in the page's modal window.
package org.talleto.common.wicket.component.modal.links;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;

public abstract class ModalShowLink extends TitledAjaxLink {

    public ModalShowLink(String id, String title) {
        super(id, title);
    }

    protected abstract BaseModalPanel getModelPanel();

    @Override
    public void onClick(AjaxRequestTarget target) {
        ModalHandler handler = ModalHandler.getInstanceFor(this);
        handler.setModalPanel(getModelPanel());
        handler.show(target);
    }
}
