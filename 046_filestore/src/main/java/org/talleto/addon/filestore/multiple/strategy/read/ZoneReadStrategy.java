package org.talleto.addon.filestore.multiple.strategy.read;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.filestore.multiple.ThreadPoolManager;
import org.talleto.addon.filestore.multiple.strategy.ifc.ReadStrategy;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads across zones in priority order and round-robin within each zone. The first active provider
 * of every zone comes first, then the second of every zone, and so on.
 */
public class ZoneReadStrategy implements ReadStrategy {

    private static final Logger log = LoggerFactory.getLogger(ZoneReadStrategy.class);

    /*
    Mandatory subProviders base binary provider
    Each sub provider is expected to contain a parameter "zone"
    The priority of the zones is taken from the "<node.id>.zones" property, or from the "zones" property if missing
    Find providers that are active starting from the rotated position in each zone
     */
    protected final BinaryProviderBase binaryProviderBase;
    //Zones in order of priority, always ending with "empty-zone"
    protected ArrayList<String> zoneList;

    protected ThreadPoolManager poolManager;

    protected List<List<BinaryProviderBase>> providers; //Outer list: level-1 - zones. Inner list: level-2 - relevant providers.
    //keep track of position for each zone
    // each read starts from the rotated position to support round-robin
    private List<AtomicLong> positions; //Size corresponds to the outer providers list size

    public ZoneReadStrategy(BinaryProviderBase binaryProviderBase, ThreadPoolManager poolManager) {
        this.binaryProviderBase = binaryProviderBase;
        this.poolManager = poolManager;
        // Must run first: positions and providers are both sized and ordered by zoneList.
        fillZoneList();
        fillPositionList();
        buildPriorityRedundancyModel();
    }

    @Override
    // Get the next position and find providers that are active starting from the rotated position in each zone
    // Start by finding the first provider in each zone, then finding the second provider in each zone, etc
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        List<BinaryProviderBase> result = Lists.newLinkedList();
        //Take the next start position of each zone for the round-robin
        List<Long> startPositions = Lists.newArrayList(); //Size corresponds to the size of positions list (1-1 relation)
        // Every zone's counter advances on every call, even for a zone with no providers.
        for (AtomicLong position : positions) {
            startPositions.add(position.getAndIncrement());
        }

        boolean foundActiveProvider = true;
        //Continue to iterate over the providers until all zones have no more active providers
        while (foundActiveProvider) {
            foundActiveProvider = false;
            for (int j = 0; j < providers.size(); j++) {
                List<BinaryProviderBase> zoneProviders = providers.get(j);
                long position = startPositions.get(j);

                int size = zoneProviders.size();
                // Skips zones with no providers, such as an unused "empty-zone", which also avoids
                // a modulo by zero.
                if (size > 0) {
                    int start = (int) (position % size);
                    for (int i = 0; i < size; i++) {
                        int realPosition = i + start;
                        if (realPosition >= size) {
                            realPosition -= size;
                        }
                        BinaryProviderBase binaryProviderBase = zoneProviders.get(realPosition);
                        // A provider already picked in an earlier pass is skipped, so each one
                        // appears at most once.
                        if (isBinaryProviderActive(result, binaryProviderBase)) {
                            result.add(binaryProviderBase);
                            foundActiveProvider = true;
                            break;
                        }
                    }
                }
            }
        }

        validate(result.size());
        return result;
    }

    public boolean isBinaryProviderActive(List<BinaryProviderBase> result, BinaryProviderBase binaryProviderBase) {
        return !result.contains(binaryProviderBase) && ((StateAwareBinaryProvider) binaryProviderBase).isReadActive();
    }

    /**
     * CrossNetworkReadStrategy overrides this check. It counts all sub providers, not
     * getRelevantProviders, so providers a subclass leaves out still count as inactive.
     */
    protected void validate(int activeProviders) {
        int allSubProviders = binaryProviderBase.getSubBinaryProviders().size();
        int numberOfInactiveProviders = allSubProviders - activeProviders;
        int redundancy = poolManager.getRedundancy();
        // With 5 providers, redundancy 2 and 3 active, 2 are inactive, so this throws.
        if (numberOfInactiveProviders >= redundancy) {
            String msg = "The number of inactive binary providers exceeded maximum allowed: " +
                    numberOfInactiveProviders + ". check previous logs for more details";
            log.error(msg);
            log.error("Required redundancy is {}, current active providers: {}, current inactive providers: {}",
                    redundancy, activeProviders, numberOfInactiveProviders);
            throw new BinaryStorageException(msg);
        }
    }

    private void fillZoneList() {
        BinaryStoreContext binaryStoreContext = binaryProviderBase.getCallbackService().getBinaryStoreContext();
        Properties haProps = binaryStoreContext.getHaProperties();
        zoneList = Lists.newArrayList();
        String zones = null;
        if (haProps != null) {
            String serverId = haProps.getProperty("node.id");
            // If node.id is unset, the key becomes "null.zones"; "zones" is used only when this
            // lookup is blank.
            String zonesPropertyKey = serverId + ".zones";
            zones = binaryProviderBase.getProperty(zonesPropertyKey);
        }
        if (StringUtils.isBlank(zones)) {
            String zonesPropertyKey = "zones";
            zones = binaryProviderBase.getProperty(zonesPropertyKey);
        }
        if (StringUtils.isNotBlank(zones)) {
            // Entries are trimmed here, since the zone check in buildPriorityRedundancyModel
            // compares names exactly.
            String[] zoneArray = zones.split(",");
            for (String zoneName : zoneArray) {
                zoneList.add(zoneName.trim());
            }
        }
        // Always last, so zoneList is never empty; with no zones configured its size is 1, which
        // buildPriorityRedundancyModel rejects.
        zoneList.add("empty-zone");
    }

    private void fillPositionList() {
        List<AtomicLong> newPositions = Lists.newArrayList();
        for (int i = 0; i < zoneList.size(); i++) {
            newPositions.add(new AtomicLong(1));
        }
        this.positions = newPositions;
    }

    private void buildPriorityRedundancyModel() {
        // At least one configured zone besides "empty-zone" is required.
        if (zoneList.size() <= 1) {
            throw new BinaryStorageException("Invalid configuration: the number of zones must be greater than 1. Found " + zoneList.size() + " zones.");
        }
        // "empty-zone" counts here, so zones "a" with redundancy 2 gives size 2 and passes.
        if (zoneList.size() < poolManager.getRedundancy()) {
            throw new BinaryStorageException("Invalid configuration: The number of zones " + zoneList.size() + " must be greater or equal to the redundancy " + poolManager.getRedundancy());
        }
        //Assert that all defined zones are included in the zonesList
        for (BinaryProviderBase providerBase : binaryProviderBase.getSubBinaryProviders()) {
            // Every sub provider must name a zone from the list, or construction fails.
            String zone = providerBase.getParam("zone");
            if (!zoneList.contains(zone)) {
                throw new BinaryStorageException("The zone:" + zone + " is not included in the zones priority list");
            }
        }
        List<List<BinaryProviderBase>> newProviders = Lists.newArrayList();
        //providers order is already corresponding to zones order (first 0 - priority)
        for (String zone : zoneList) {
            List<BinaryProviderBase> list = getRelevantProviders().stream().filter(provider -> Objects.equals(provider.getParam("zone").trim(), zone.trim())).collect(Collectors.toList());
            newProviders.add(Lists.newArrayList(list));
        }
        this.providers = newProviders;
    }

    /**
     * Return the relevant providers for this strategy to use
     *
     * @return List of Binary Provider
     */
    protected List<BinaryProviderBase> getRelevantProviders() {
        return binaryProviderBase.getSubBinaryProviders();
    }
}
