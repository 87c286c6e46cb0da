/*
 * Picks write targets by zone on top of ZoneReadStrategy's ordering: getProviders() caps that
 * ordering at redundancy, and balance() keeps at most one provider per zone, reading each
 * provider's "zone" parameter with "empty-zone" as the default.
 */
package org.talleto.addon.filestore.multiple.concurrent.strategy.write;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.talleto.addon.filestore.multiple.concurrent.strategy.ifc.WriteStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.read.ZoneReadStrategy;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.util.Pair;

public class ZoneWriteStrategy extends ZoneReadStrategy implements WriteStrategy {

    public ZoneWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy, String... zoneList) {
        super(binaryProviderBase, redundancy, zoneList);
    }

    @Override
    public List<BinaryProviderBase> getProviders() {
        List<BinaryProviderBase> providers = super.getProviders();
        return providers.subList(0, Math.min(redundancy, providers.size()));
    }

    @Override
    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availables) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();

        List<String> existingZones = Lists.newLinkedList();
        for (BinaryProviderBase available : availables) {
            String providerZone = available.getParam("zone", "empty-zone");
            // The first provider met for a zone, in the set's iteration order, stays and later
            // ones in that zone are deleted, e.g. zones A, A, B delete the second A.
            if (existingZones.contains(providerZone)) {
                toDelete.add(available);
            }
            existingZones.add(providerZone);
        }

        List<BinaryProviderBase> providers = getProviders();
        for (BinaryProviderBase provider : providers) {
            String providerZone = provider.getParam("zone", "empty-zone");
            if (!existingZones.contains(providerZone)) {
                toAdd.add(provider);
            }
            // Recording the zone here stops two additions from one zone, e.g. candidate zones A,
            // C, C against existing A and B add only the first C.
            existingZones.add(providerZone);
        }

        return new Pair<>(toAdd, toDelete);
    }
}
