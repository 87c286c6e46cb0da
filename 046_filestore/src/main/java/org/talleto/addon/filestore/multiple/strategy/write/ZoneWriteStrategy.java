/*
 * Narrows the zone read ordering to writeable, write-active providers and trims it to the pool's
 * redundancy count. It also reports which providers to add or remove so that each zone is
 * represented once.
 */
package org.talleto.addon.filestore.multiple.strategy.write;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.talleto.addon.filestore.multiple.ThreadPoolManager;
import org.talleto.addon.filestore.multiple.strategy.ifc.WriteStrategy;
import org.talleto.addon.filestore.multiple.strategy.read.ZoneReadStrategy;
import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoneWriteStrategy extends ZoneReadStrategy implements WriteStrategy {
    private static final Logger log = LoggerFactory.getLogger(ZoneWriteStrategy.class);

    public ZoneWriteStrategy(BinaryProviderBase binaryProviderBase, ThreadPoolManager poolManager) {
        super(binaryProviderBase, poolManager);
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) throws BinaryStorageException {
        List<BinaryProviderBase> providers = super.getProviders(binaryElement);
        // Keeps at most redundancy entries: with redundancy 2 and five providers the first two are
        // returned, and with redundancy 3 and one provider just that one.
        return providers.subList(0, Math.min(poolManager.getRedundancy(), providers.size()));
    }

    @Override
    protected List<BinaryProviderBase> getRelevantProviders() {
        return binaryProviderBase.getWriteableSubBinaryProviders();
    }

    @Override
    public boolean isBinaryProviderActive(List<BinaryProviderBase> result, BinaryProviderBase binaryProviderBase) {
        // A provider qualifies only if it has not been picked already and its state allows writes.
        return !result.contains(binaryProviderBase) && ((StateAwareBinaryProvider) binaryProviderBase).isWriteActive();
    }

    @Override
    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availableProviders) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();

        List<String> existingZones = Lists.newLinkedList();
        for (BinaryProviderBase available : availableProviders) {
            String providerZone = available.getParam("zone");
            // Any provider whose zone already appeared earlier in the set's iteration is marked
            // for removal, so only the first one seen per zone remains.
            if (existingZones.contains(providerZone)) {
                toDelete.add(available);
            }
            existingZones.add(providerZone);
        }

        try {
            // Calls the overridable getProviders, so a subclass such as the free-space strategy
            // supplies its own list here. Because each zone is appended after it is checked, only
            // the first provider of a new zone is added. Example: available A(z1) and B(z1), with
            // A first, and providers C(z2), D(z2) give toDelete B and toAdd C.
            List<BinaryProviderBase> providers = getProviders(null);
            for (BinaryProviderBase provider : providers) {
                String providerZone = provider.getParam("zone");
                if (!existingZones.contains(providerZone)) {
                    toAdd.add(provider);
                }
                existingZones.add(providerZone);
            }
        } catch (BinaryStorageException bse) {
            log.warn("Zone Write Strategy cannot acquire provider list: {}", bse.getMessage());
            log.debug("", bse);
            throw bse;
        }

        return new Pair<>(toAdd, toDelete);
    }
}
