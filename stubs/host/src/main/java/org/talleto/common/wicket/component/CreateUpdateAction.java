// Stand-in for the server core's web UI: whether a dialog creates an entity or updates one.
package org.talleto.common.wicket.component;

public enum CreateUpdateAction {
    CREATE, UPDATE
}
