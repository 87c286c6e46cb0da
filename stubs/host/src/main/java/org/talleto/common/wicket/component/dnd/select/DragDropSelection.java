// Stand-in for the server core's web UI: picks several of the choices (the browser's drag and drop between two
// lists is a multiple select here); the model holds the picked ones.
package org.talleto.common.wicket.component.dnd.select;

import java.util.Collection;
import java.util.List;

import org.apache.wicket.markup.html.form.ListMultipleChoice;
import org.apache.wicket.model.IModel;

public class DragDropSelection<T> extends ListMultipleChoice<T> {

    public DragDropSelection(String id, List<? extends T> choices) {
        super(id, choices);
    }

    public DragDropSelection(String id, IModel<? extends Collection<T>> model, List<? extends T> choices) {
        super(id, model, choices);
    }
}
