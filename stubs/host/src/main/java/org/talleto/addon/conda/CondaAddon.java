// Stand-in for the server core: the Conda add-on as the core calls it (indexing on storage events, reindex).
package org.talleto.addon.conda;

import org.talleto.addon.Addon;
import org.talleto.sapi.fs.VfsItem;

public interface CondaAddon extends Addon {

    void addCondaPackage(VfsItem fsItem);

    void removeCondaPackage(VfsItem fsItem);

    void reindexRepository(String repoKey, boolean async);
}
