// Stand-in for the server core's web UI: a link that closes the page's modal window.
package org.talleto.common.wicket.component.modal.links;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.modal.ModalHandler;

public class ModalCloseLink extends TitledAjaxLink {

    public ModalCloseLink(String id) {
        super(id, "Cancel");
    }

    @Override
    public void onClick(AjaxRequestTarget target) {
        ModalHandler.closeCurrent(target);
    }
}
