// Stand-in for the server core's web UI: lets a titled panel be folded by its title (the folding is in the page's script).
package org.talleto.common.wicket.behavior.collapsible;

import org.apache.wicket.behavior.Behavior;

public class CollapsibleBehavior extends Behavior {

    private boolean expanded;

    public CollapsibleBehavior setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
