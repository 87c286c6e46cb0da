// Stand-in for the server core: the HA add-on as the Gems add-on calls it (telling the other nodes to reindex a
// repository's gems versions).
package org.talleto.addon;

public interface HaAddon extends Addon {

    void propagateGemsVersionsReindex(String repoKey);
}
