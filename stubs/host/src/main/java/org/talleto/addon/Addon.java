// Stand-in for the server core: the marker of every add-on; the core's own (default) add-ons keep isDefault true.
package org.talleto.addon;

public interface Addon {

    default boolean isDefault() {
        return true;
    }
}
