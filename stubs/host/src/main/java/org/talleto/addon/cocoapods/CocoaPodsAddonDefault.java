// Stand-in for the server core: its default (unlicensed) CocoaPods add-on, which indexes nothing.
package org.talleto.addon.cocoapods;

import org.springframework.stereotype.Component;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;

@Component
public class CocoaPodsAddonDefault implements CocoaPodsAddon {

    @Override
    public void addPod(FileInfo fileInfo) {
    }

    @Override
    public void addPodAfterCommit(FileInfo fileInfo) {
    }

    @Override
    public void cachePodProperties(FileInfo fileInfo) {
    }

    @Override
    public void removePod(FileInfo fileInfo, Properties properties) {
    }

    @Override
    public void reindexAsync(String repoKey) {
    }
}
