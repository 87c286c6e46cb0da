// Stand-in for the server core's web UI: makes the links in a text field clickable (a mark on the tag).
package org.talleto.common.wicket.behavior.linkable;

import org.talleto.common.wicket.behavior.CssClass;

public class LinkableBehavior extends CssClass {

    public LinkableBehavior() {
        super("linkable");
    }
}
