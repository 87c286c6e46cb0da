// Stand-in for the server core: the Bower add-on as the core calls it (indexing of deployed packages, reindex).
package org.talleto.addon.bower;

import javax.annotation.Nullable;

import org.talleto.addon.Addon;
import org.talleto.fs.FileInfo;

public interface BowerAddon extends Addon {

    void addBowerPackage(FileInfo info, @Nullable String version);

    void handleAddAfterCommit(FileInfo info, @Nullable String version);

    void removeBowerPackage(FileInfo info);

    boolean isBowerFile(String filePath);

    void requestAsyncReindexBowerPackages(String repoKey);
}
