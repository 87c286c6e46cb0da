// Stand-in for the server core: a permission target (its name and the paths it covers).
package org.talleto.security;

public interface PermissionTarget {

    String getName();

    String getIncludesPattern();

    String getExcludesPattern();
}
