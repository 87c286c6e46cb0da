// Stand-in for the server core: the add-on that tells what kind of installation this is.
package org.talleto.addon;

public interface CoreAddons extends Addon {

    boolean isAol();
}
