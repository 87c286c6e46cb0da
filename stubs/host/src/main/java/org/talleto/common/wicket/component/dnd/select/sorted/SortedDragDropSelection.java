// Stand-in for the server core's web UI: a DragDropSelection whose picked values keep the choices' order.
package org.talleto.common.wicket.component.dnd.select.sorted;

import java.util.Collection;
import java.util.List;

import org.apache.wicket.model.IModel;
import org.talleto.common.wicket.component.dnd.select.DragDropSelection;

public class SortedDragDropSelection<T> extends DragDropSelection<T> {

    public SortedDragDropSelection(String id, List<? extends T> choices) {
        super(id, choices);
    }

    public SortedDragDropSelection(String id, IModel<? extends Collection<T>> model, List<? extends T> choices) {
        super(id, model, choices);
    }
}
