// Stand-in for the server core's web UI: the components an item action works on (the tree or table to refresh,
// the container of the item's details, the modal window).
package org.talleto.webapp.actionable.event;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.WebMarkupContainer;

public class ItemEventTargetComponents implements Serializable {

    private final Component refreshableComponent;
    private final WebMarkupContainer nodePanelContainer;
    private final ModalWindow modalWindow;

    public ItemEventTargetComponents(Component refreshableComponent, WebMarkupContainer nodePanelContainer,
            ModalWindow modalWindow) {
        this.refreshableComponent = refreshableComponent;
        this.nodePanelContainer = nodePanelContainer;
        this.modalWindow = modalWindow;
    }

    public Component getRefreshableComponent() {
        return refreshableComponent;
    }

    public WebMarkupContainer getNodePanelContainer() {
        return nodePanelContainer;
    }

    public ModalWindow getModalWindow() {
        return modalWindow;
    }
}
