// Stand-in for the server core: the Vagrant add-on, a marker whose licensed implementation turns Vagrant support on.
package org.talleto.addon;

public interface VagrantAddon extends Addon {
}
