// Stand-in for the server core's web UI: a visitor that enables or disables every component it visits.
package org.talleto.common.wicket.util;

import org.apache.wicket.Component;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

public class SetEnableVisitor implements IVisitor<Component, Void> {

    private final boolean enabled;

    public SetEnableVisitor(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void component(Component component, IVisit<Void> visit) {
        component.setEnabled(enabled);
    }
}
