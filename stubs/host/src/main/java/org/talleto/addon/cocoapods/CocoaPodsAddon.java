// Stand-in for the server core: the CocoaPods add-on as the core calls it (the Specs index upkeep on storage events,
// reindex).
package org.talleto.addon.cocoapods;

import org.talleto.addon.Addon;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;

public interface CocoaPodsAddon extends Addon {

    void addPod(FileInfo fileInfo);

    void addPodAfterCommit(FileInfo fileInfo);

    void cachePodProperties(FileInfo fileInfo);

    void removePod(FileInfo fileInfo, Properties properties);

    void reindexAsync(String repoKey);
}
