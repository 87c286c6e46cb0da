// Stand-in for the server core's web UI: an actionable item with children (a tree node).
package org.talleto.webapp.actionable.model;

import java.util.List;

import org.talleto.api.security.AuthorizationService;
import org.talleto.webapp.actionable.ActionableItem;

public interface HierarchicActionableItem extends ActionableItem {

    List<ActionableItem> getChildren(AuthorizationService authService);

    boolean hasChildren(AuthorizationService authService);
}
