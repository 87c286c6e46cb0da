// Stand-in for the server core: its default (unlicensed) Bower add-on, which indexes nothing.
package org.talleto.addon.bower;

import org.talleto.fs.FileInfo;
import org.springframework.stereotype.Component;

@Component
public class BowerAddonDefault implements BowerAddon {

    @Override
    public void addBowerPackage(FileInfo info, String version) {
    }

    @Override
    public void handleAddAfterCommit(FileInfo info, String version) {
    }

    @Override
    public void removeBowerPackage(FileInfo info) {
    }

    @Override
    public boolean isBowerFile(String filePath) {
        return false;
    }

    @Override
    public void requestAsyncReindexBowerPackages(String repoKey) {
    }
}
