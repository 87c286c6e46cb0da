// Stand-in for the server core's web UI: a tree item that may fold a chain of single-child folders into one node.
package org.talleto.webapp.actionable.model;

public interface Compactable {

    boolean isCompactAllowed();

    void setCompactAllowed(boolean compactAllowed);
}
