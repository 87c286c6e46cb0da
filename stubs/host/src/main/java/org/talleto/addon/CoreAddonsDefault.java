// Stand-in for the server core: its default CoreAddons, a self-hosted (not online) installation.
package org.talleto.addon;

import org.springframework.stereotype.Component;

@Component
public class CoreAddonsDefault implements CoreAddons {

    @Override
    public boolean isAol() {
        return false;
    }

    @Override
    public void validateTargetHasDifferentLicenseKeyHash(String targetLicenseHash,
            java.util.List<String> targetAddons) {
        String localHash = org.talleto.api.context.ContextHelper.get()
                .beanForType(AddonsManager.class).getLicenseKeyHash();
        if (localHash != null && !localHash.isEmpty() && localHash.equals(targetLicenseHash)) {
            throw new IllegalArgumentException("Replication between servers that share a licence is not allowed");
        }
    }

    @Override
    public void validateMultiPushReplicationSupportedForTargetLicense(String targetLicenseHash, boolean isMultiPush,
            String targetUrl) {
        if (isMultiPush && (targetLicenseHash == null || targetLicenseHash.isEmpty())) {
            throw new IllegalArgumentException("Multi-push replication to '" + targetUrl
                    + "' needs a target licensed for it");
        }
    }
}
