/*
 * Invalidates this node's ACL cache on request. It takes the AclStoreService from the application
 * context on each call and logs the version string that invalidateAclCache returns.
 */
package org.talleto.addon.ha.cluster.listeners;

import org.talleto.api.context.ContextHelper;
import org.talleto.storage.security.service.AclStoreService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReloadAclListener {

    private ReloadAclListener() {
    }

    private static final Logger log = LoggerFactory.getLogger(ReloadAclListener.class);

    public static void handleMessage() {
        AclStoreService aclStoreService = ContextHelper.get().beanForType(AclStoreService.class);
        String aclsDbVersion = aclStoreService.invalidateAclCache();
        log.debug("Promoted acls db version caches to {}", aclsDbVersion);
    }
}
