/*
 * Reads from sub-providers in rotating order. Each getProviders call returns the currently active
 * ones, starting from a head that moves one step per call. reload rebuilds the order from the
 * parent and checks that enough providers are active for the redundancy.
 */
package org.talleto.addon.filestore.multiple.concurrent.strategy.read;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.talleto.addon.filestore.multiple.concurrent.strategy.ifc.ReadStrategy;
import org.talleto.storage.binstore.service.StateAwareBinaryProvider;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;

public class RoundRobinReadStrategy implements ReadStrategy {
	private final BinaryProviderBase binaryProviderBase;
	private LinkedList<BinaryProviderBase> readSortedProviders;

	protected int redundancy;

	public RoundRobinReadStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
		this.binaryProviderBase = binaryProviderBase;
		this.redundancy = redundancy;
		reload();
	}


    @Override
    public List<BinaryProviderBase> getProviders() {
    	List<BinaryProviderBase> result = null;
    	// Sub-providers must implement StateAwareBinaryProvider or the cast fails. With providers
    	// [p1,p2,p3] all active, one call returns [p1,p2,p3] and leaves [p2,p3,p1] for the next.
    	synchronized (this.readSortedProviders) {
    		result = this.readSortedProviders.stream().
    			filter(a -> ((StateAwareBinaryProvider) a).isActive()).
				collect(Collectors.toList());
    		
        // The rotation also moves inactive providers, and removeFirst throws on an empty list.
        BinaryProviderBase providerBase = this.readSortedProviders.removeFirst();
        this.readSortedProviders.addLast(providerBase);
        
    	}
        return result;
    }

	public void reload() {
	    this.readSortedProviders = Lists.newLinkedList();

	    synchronized (this.readSortedProviders) {
	    	this.readSortedProviders.addAll(this.binaryProviderBase.getSubBinaryProviders());
	     	int mountingsSize = this.binaryProviderBase.getSubBinaryProviders().size();
			int activeProviders = (int) this.readSortedProviders.stream().
				filter(a -> ((StateAwareBinaryProvider) a).isActive()).count();

			// With redundancy 1 every sub-provider must be active; with higher redundancy one
			// active provider is enough.
			if (this.redundancy == 1 && activeProviders < mountingsSize) {
				throw new RuntimeException("Found pure sharding with " + mountingsSize + " mounting but active providers is " + activeProviders);
			}

			if (this.redundancy > 1 && activeProviders < 1) {
					throw new RuntimeException("Found pure sharding with " + mountingsSize + "mounting but active providers is " + activeProviders );
			}
		}
	}
}
