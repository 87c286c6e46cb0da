/*
 * Applies NuPkg cache changes that another cluster member announced to this node's NuGetAddon.
 * handleMessage looks up the addon through the application context on every call and then branches
 * on the message's runtime type. An add message becomes a RepoPath and a PropertiesImpl, which go
 * to internalAddNuPkgToRepoCache. A remove message becomes a RepoPathImpl plus a package id and
 * version, which go to internalRemoveNuPkgFromRepoCache. Any other message is only logged.
 */
package org.talleto.addon.ha.cluster.listeners;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.NuGetAddon;
import org.talleto.addon.ha.message.HaMessage;
import org.talleto.addon.ha.message.NuPkgAddBaseMessage;
import org.talleto.addon.ha.message.NuPkgRemoveBaseMessage;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract with a private constructor, so it can never be instantiated; the static handleMessage
 * is its whole use.
 */
public abstract class NuPkgEventListener {

    private NuPkgEventListener() {
    }

    private static final Logger log = LoggerFactory.getLogger(NuPkgEventListener.class);

    public static void handleMessage(HaMessage message) {
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        // The addon is fetched before the type check, so the lookup also happens for unknown
        // messages.
        NuGetAddon nuGetAddon = addonsManager.addonByType(NuGetAddon.class);
        if (message instanceof NuPkgAddBaseMessage) {
            NuPkgAddBaseMessage nuPkgAddBaseMessage = (NuPkgAddBaseMessage) message;
            log.debug("Received NuPkg Add message from server '{}' for package '{}:{}'",
                    new Object[] {message.getPublishingMemberId(), nuPkgAddBaseMessage.getRepoKey(),
                            nuPkgAddBaseMessage.getPath()});
            RepoPath repoPath = RepoPathFactory.create(nuPkgAddBaseMessage.getRepoKey(), nuPkgAddBaseMessage.getPath());
            PropertiesImpl properties = new PropertiesImpl();
            // Each element returned by getProperties() is merged into the one PropertiesImpl
            // through putAll.
            nuPkgAddBaseMessage.getProperties().forEach(properties::putAll);
            nuGetAddon.internalAddNuPkgToRepoCache(repoPath, properties);
        } else if (message instanceof NuPkgRemoveBaseMessage) {
            NuPkgRemoveBaseMessage nuPkgRemoveBaseMessage = (NuPkgRemoveBaseMessage) message;
            log.debug(
                    "Received NuPkg Remove message from server '{}' for repoKey '{}' with id of '{}' and version '{}'",
                    message.getPublishingMemberId(), nuPkgRemoveBaseMessage.repoKey,
                    nuPkgRemoveBaseMessage.packageId, nuPkgRemoveBaseMessage.packageVersion);
            // Unlike the add branch, this one reads public fields, builds the path from
            // packagePath, and passes the id and version as separate arguments.
            nuGetAddon.internalRemoveNuPkgFromRepoCache(
                    new RepoPathImpl(nuPkgRemoveBaseMessage.repoKey, nuPkgRemoveBaseMessage.packagePath),
                    nuPkgRemoveBaseMessage.packageId, nuPkgRemoveBaseMessage.packageVersion);
        } else {
            // The error level gets only fixed text, and the message itself is written at debug
            // level.
            log.error("Unknown NuPkg message received");
            log.debug("Unknown NuPkg message received [{}]", message);
        }
    }

}
