/*
 * Write strategy that reuses the zone-ordered provider ranking of its read parent, restricted to
 * writeable sub-providers that are write-active, and cuts that ranking to the pool manager's
 * redundancy. validate fails when too few providers are active, and the lenientLimit parameter,
 * when positive, stands in for redundancy as the floor. balance spreads copies across zones:
 * surplus copies are dropped from zones at the end of zoneList first, and missing copies are added
 * from zones at its start first, one provider per pass.
 */
package org.talleto.addon.filestore.multiple.strategy.write;

import com.google.common.collect.Lists;

import java.util.ArrayList;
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

/**
 * Write strategy based on zones list
 */
public class CrossNetworkWriteStrategy extends ZoneReadStrategy implements WriteStrategy {
    private static final Logger log = LoggerFactory.getLogger(CrossNetworkWriteStrategy.class);
    private final int lenientLimit;

    public CrossNetworkWriteStrategy(BinaryProviderBase binaryProviderBase, ThreadPoolManager poollManager) {
        super(binaryProviderBase, poollManager);
        lenientLimit = binaryProviderBase.getIntParam("lenientLimit");
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        List<BinaryProviderBase> providers = super.getProviders(binaryElement);
        // Keeps the first redundancy entries of the parent's ranking: with 5 ranked and redundancy
        // 3 the first 3 are returned, and with 2 ranked both are.
        return providers.subList(0, Math.min(poolManager.getRedundancy(), providers.size()));
    }

    @Override
    protected List<BinaryProviderBase> getRelevantProviders() {
        return binaryProviderBase.getWriteableSubBinaryProviders();
    }

    @Override
    public boolean isBinaryProviderActive(List<BinaryProviderBase> result, BinaryProviderBase binaryProviderBase) {
        // A provider already in result is rejected so it is not listed twice; the cast assumes
        // every sub-provider is a StateAwareBinaryProvider.
        return !result.contains(binaryProviderBase) && ((StateAwareBinaryProvider) binaryProviderBase).isWriteActive();
    }


    @Override
    protected void validate(int activeProviders) {
        int redundancy = poolManager.getRedundancy();
        // With lenientLimit 0 and redundancy 3, three active providers are required; with
        // lenientLimit 2, two suffice even though redundancy stays 3.
        int minProvidersAmount = lenientLimit > 0 ? lenientLimit : redundancy;

        if (activeProviders < minProvidersAmount) {
            String msg = "The number of active binary storage providers should be greater or equal to the selected redundancy.";
            log.error(msg);
            log.error("Required redundancy is {}, the minimal allowed redundancy is {}, current available providers: {}",
                    redundancy, lenientLimit > 0 ? lenientLimit : "NONE", activeProviders);
            throw new BinaryStorageException(msg);
        }
    }

    @Override
    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availables) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();

        int numberOfProvidersToDelete = availables.size() - poolManager.getRedundancy();
        ArrayList<String> zoneList = this.zoneList;
        // Each pass removes one provider, and a pass that finds nothing ends the loop because
        // later passes would find nothing either. For example, with zoneList [east, west],
        // redundancy 2 and available A(east), B(west), C(west), one provider is removed and west
        // is searched first, so B or C goes, whichever the set yields first.
        while (numberOfProvidersToDelete > 0) {
            boolean success = fillDeleteList(availables, toDelete, zoneList);
            numberOfProvidersToDelete = success ? numberOfProvidersToDelete - 1 : numberOfProvidersToDelete;
            if (!success || numberOfProvidersToDelete <= 0) {
                break;
            }
        }


        // Computed from the original set size, so deletions and additions never both happen in one
        // call.
        int numberOfProvidersToAdd = poolManager.getRedundancy() - availables.size();
        while (numberOfProvidersToAdd > 0) {
            boolean success = fillAddList(availables, toAdd, zoneList);
            numberOfProvidersToAdd = success ? numberOfProvidersToAdd - 1 : numberOfProvidersToAdd;
            if (!success || numberOfProvidersToAdd <= 0) {
                break;
            }
        }
        return new Pair<>(toAdd, toDelete);
    }

    /**
     * Walks the zones from last to first and takes the first available provider found in a
     * matching zone that is not yet in the delete list.
     */
    private boolean fillDeleteList(Set<BinaryProviderBase> availables, List<BinaryProviderBase> toDelete, ArrayList<String> zoneList) {
        for (int i = zoneList.size() - 1; i >= 0; i--) {
            String zone = zoneList.get(i);
            for (BinaryProviderBase available : availables) {
                // The toDelete check lets repeated passes take a different provider from the same
                // late zone before moving on to an earlier zone.
                if (available.getParam("zone").equals(zone) && !toDelete.contains(available)) {
                    toDelete.add(available);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean fillAddList(Set<BinaryProviderBase> availables, List<BinaryProviderBase> toAdd, ArrayList<String> zoneList) {
        for (String zone : zoneList) {
            // Calls the parent's getProviders rather than this class's override, so the whole
            // ranking is searched and not just its first redundancy entries; zones are tried in
            // list order, so earlier zones fill first.
            for (BinaryProviderBase provider : super.getProviders(null)) {
                if (provider.getParam("zone").equals(zone) && !availables.contains(provider) && !toAdd.contains(provider)) {
                    toAdd.add(provider);
                    return true;
                }
            }
        }
        return false;
    }
}
