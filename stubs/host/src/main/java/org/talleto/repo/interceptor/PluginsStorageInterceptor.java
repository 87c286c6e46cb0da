// Stand-in for the server core: tells the user plugins' storage actions of created, deleted, moved and copied items
// (through the add-on manager, so the licence check stays in force).
package org.talleto.repo.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.plugin.PluginsAddon;
import org.talleto.addon.plugin.storage.AfterCopyAction;
import org.talleto.addon.plugin.storage.AfterCreateAction;
import org.talleto.addon.plugin.storage.AfterDeleteAction;
import org.talleto.addon.plugin.storage.AfterMoveAction;
import org.talleto.addon.plugin.storage.BeforeDeleteAction;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;

@Component
public class PluginsStorageInterceptor implements StorageInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        plugins().execPluginActions(AfterCreateAction.class, null, item);
    }

    @Override
    public void beforeDelete(ItemInfo item, MutableStatusHolder statusHolder) {
        plugins().execPluginActions(BeforeDeleteAction.class, null, item);
    }

    @Override
    public void afterDelete(ItemInfo item, MutableStatusHolder statusHolder) {
        plugins().execPluginActions(AfterDeleteAction.class, null, item);
    }

    @Override
    public void afterMove(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder, Properties properties) {
        plugins().execPluginActions(AfterMoveAction.class, null, source, target.getRepoPath(), properties);
    }

    @Override
    public void afterCopy(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder, Properties properties) {
        plugins().execPluginActions(AfterCopyAction.class, null, source, target.getRepoPath(), properties);
    }

    private PluginsAddon plugins() {
        return addonsManager.addonByType(PluginsAddon.class);
    }
}
