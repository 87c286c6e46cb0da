// Stand-in for the server core's web UI: an action done on an item of a repository path.
package org.talleto.webapp.actionable.event;

public class RepoAwareItemEvent extends ItemEvent {

    public RepoAwareItemEvent(ItemEvent event) {
        super(event.getSource(), event.getTarget(), event.getTargetComponents());
    }
}
