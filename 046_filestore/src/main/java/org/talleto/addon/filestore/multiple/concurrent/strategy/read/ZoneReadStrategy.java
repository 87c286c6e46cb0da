/*
 * Orders read providers by zone priority: sub-providers are grouped by their zone parameter into
 * one list per zone, in the order of zoneList. getProviders interleaves the zones, taking one
 * active provider per zone per pass. It then rotates each zone list so that repeated calls spread
 * reads inside a zone. The zone list comes from the constructor arguments and from node or global
 * properties, and it always ends with a fallback zone.
 */
package org.talleto.addon.filestore.multiple.concurrent.strategy.read;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.filestore.multiple.concurrent.strategy.ifc.ReadStrategy;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ha.HaNodeProperties;
import org.talleto.storage.binstore.service.StateAwareBinaryProvider;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;

public class ZoneReadStrategy implements ReadStrategy {

	/**
	 * Zone given to any sub-provider without a zone parameter; always the last, lowest-priority
	 * entry of zoneList.
	 */
	protected static final String DEFAULT_ZONE_VALUE = "empty-zone";
	protected final BinaryProviderBase binaryProviderBase;
	protected ArrayList<String> zoneList;
	protected int redundancy;

	protected LinkedList<LinkedList<BinaryProviderBase>> providers;

	public ZoneReadStrategy(BinaryProviderBase binaryProviderBase, int redundancy, String... zoneList)  {
		this.binaryProviderBase = binaryProviderBase;
		this.redundancy = redundancy;

		this.zoneList = Lists.newArrayList(zoneList);
		fillZoneList();

		reload();
	}

	private void reload() {
		// Size 1 means only the fallback zone is listed. The next check requires redundancy to
		// equal the number of zones before the fallback, for example zones a,b with redundancy 2.
		if (this.zoneList.size() == 1) {
					throw new RuntimeException("Invalid configuration expecting that number of zones will be greater than 1");
		}
		if (this.redundancy != this.zoneList.size() -1) {
					throw new RuntimeException("Invalid configuration expecting that number of zones will be equals to the redundancy");
		}

		for (BinaryProviderBase providerBase: this.binaryProviderBase.getSubBinaryProviders()) {
			// Each provider's zone must be listed, so the configured zone names must cover every
			// zone parameter in use.
			String zone = providerBase.getParam("zone", DEFAULT_ZONE_VALUE).trim();
			if (!this.zoneList.contains(zone)) {
				throw new RuntimeException("The zone:" + zone + " is not included in the zones priority");
			}
		}

		this.providers = Lists.newLinkedList();
     	for (String zoneName : this.zoneList) {
	     	 List<BinaryProviderBase> list = this.binaryProviderBase.getSubBinaryProviders().stream().
					filter(a -> a.getParam("zone", DEFAULT_ZONE_VALUE).trim().equals(zoneName.trim())).
					collect(Collectors.toList());
     	 	this.providers.add(Lists.newLinkedList(list));
		}

		// This call also rotates every zone list once.
		int activeProviders = getProviders().size();
		int mountingsSize = this.binaryProviderBase.getSubBinaryProviders().size();

		if (this.redundancy == 1) {
			if (mountingsSize > activeProviders) {
				throw new RuntimeException("Found pure sharding expecting " + activeProviders + " active providers");
			}
		}

		if (this.redundancy > 1) {
			if (activeProviders == 0) {
				throw new RuntimeException("Found redundant sharding with " + activeProviders + " active providers");
			}
		}
	}


	private void fillZoneList() {
		AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
		HaCommonAddon haCommonAddon = addonsManager.addonByType(HaCommonAddon.class);

		// Node-specific zones are appended after any constructor zones, read from the property
		// named by the server id plus .zones.
		if (haCommonAddon.isHaEnabled() && haCommonAddon.isHaConfigured()) {
			HaNodeProperties haNodeProperties = ArtifactoryHome.get().getHaNodeProperties();
			String serverId = haNodeProperties.getServerId();
			String zones = this.binaryProviderBase.getProperty(serverId + ".zones");
			if (StringUtils.isNotBlank(zones)) {

				String[] zoneParts = zones.split(",");
				for (String zone : zoneParts) {
					this.zoneList.add(zone.trim());
				}
			}
		}

		// Global zones are used only when neither the constructor nor the node properties gave
		// any.
		if (this.zoneList.isEmpty()) {
			String zones = this.binaryProviderBase.getProperty("zones");
			if (StringUtils.isNotBlank(zones)) {
				String[] zoneArray = zones.trim().split("\\s*,\\s*");
				Collections.addAll(this.zoneList, zoneArray);
			}

		}
		this.zoneList.add(DEFAULT_ZONE_VALUE);
	}


	@Override
	public synchronized List<BinaryProviderBase> getProviders() {
	    LinkedList<BinaryProviderBase> result = Lists.newLinkedList();

		List<BinaryProviderBase> activeProviders = this.binaryProviderBase.getSubBinaryProviders().stream().
				filter(row -> ((StateAwareBinaryProvider) row).isActive()).
		collect(Collectors.toList());

		// Runs up to one pass per active provider, and each pass adds at most one new active
		// provider from each zone in priority order. Zones A(a1,a2) and B(b1) give [a1,b1,a2].
		for (int activeProvidersSize=activeProviders.size(); activeProvidersSize > 0; activeProvidersSize--) {
 	    	 for (LinkedList<BinaryProviderBase> zoneProviders : this.providers) {

 	    	 	for (BinaryProviderBase provider : zoneProviders) {
 	    	 		if (!result.contains(provider) && ((StateAwareBinaryProvider)provider).isActive()) {
						result.add(provider);
						break;
					}
				}
			}
		}


		// Rotating after selection makes the next call return [a2,b1,a1] for the same zones.
		for (LinkedList<BinaryProviderBase> zoneProviders : this.providers) {
			if (zoneProviders.size() > 0) {
				BinaryProviderBase provider = zoneProviders.removeFirst();
				zoneProviders.addLast(provider);
			}
		}

		return result;
	}
}
