/*
 * Hands each CocoaPods addon hook to the CocoaPodsService bean, which is looked up from the
 * application context on every call rather than held in a field. Both addPod and addPodAfterCommit
 * make the same addPackage call, and isDefault always reports false.
 */
package org.talleto.addon.cocoapods;

import org.talleto.api.context.ContextHelper;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;

public class CocoaPodsAddonImpl implements CocoaPodsAddon {

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void addPod(FileInfo fileInfo) {
        CocoaPodsService service = ContextHelper.get().beanForType(CocoaPodsService.class);
        service.addPackage(fileInfo);
    }

    /**
     * The body matches addPod exactly, so the two hooks differ only in when they are invoked.
     */
    @Override
    public void addPodAfterCommit(FileInfo fileInfo) {
        CocoaPodsService service = ContextHelper.get().beanForType(CocoaPodsService.class);
        service.addPackage(fileInfo);
    }

    @Override
    public void cachePodProperties(FileInfo fileInfo) {
        CocoaPodsService service = ContextHelper.get().beanForType(CocoaPodsService.class);
        service.cachePackageProperties(fileInfo);
    }

    @Override
    public void removePod(FileInfo fileInfo, Properties properties) {
        CocoaPodsService service = ContextHelper.get().beanForType(CocoaPodsService.class);
        service.removePackage(fileInfo, properties);
    }

    /**
     * Despite its name, this method calls reindexPods, which only queues the repository and may
     * start the asynchronous run.
     */
    @Override
    public void reindexAsync(String repoKey) {
        CocoaPodsService service = ContextHelper.get().beanForType(CocoaPodsService.class);
        service.reindexPods(repoKey);
    }
}
