// Stand-in for the server core: the REST add-on's part that the core's own REST resources use.
package org.talleto.addon;

public interface RestCoreAddon extends Addon {
}
