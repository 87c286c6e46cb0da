// Stand-in for the server core: how a permission target's name is given (as the back end keeps it, or as shown).
package org.talleto.security;

public enum PermissionTargetNaming {
    NAMING_BACKEND, NAMING_DISPLAY
}
