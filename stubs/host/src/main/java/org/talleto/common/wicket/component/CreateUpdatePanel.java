// Stand-in for the server core's web UI: a modal dialog that creates or updates an entity through a form bound to it.
package org.talleto.common.wicket.component;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.CompoundPropertyModel;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;

public class CreateUpdatePanel<E> extends BaseModalPanel<E> {

    protected final Form<E> form;
    protected final E entity;
    protected final CreateUpdateAction action;

    public CreateUpdatePanel(CreateUpdateAction action, E entity) {
        this.action = action;
        this.entity = entity;
        setDefaultModel(new CompoundPropertyModel<>(entity));
        form = new SecureForm<>("form", new CompoundPropertyModel<>(entity));
        form.setOutputMarkupId(true);
    }

    public boolean isCreate() {
        return action == CreateUpdateAction.CREATE;
    }
}
