// Stand-in for the server core: its default (unlicensed) Conda add-on, which indexes nothing.
package org.talleto.addon.conda;

import org.springframework.stereotype.Component;
import org.talleto.sapi.fs.VfsItem;

@Component
public class CondaAddonDefault implements CondaAddon {

    @Override
    public void addCondaPackage(VfsItem fsItem) {
    }

    @Override
    public void removeCondaPackage(VfsItem fsItem) {
    }

    @Override
    public void reindexRepository(String repoKey, boolean async) {
    }
}
