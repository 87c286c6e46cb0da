/*
 * Keeps the sharding sub-providers in step with cluster membership. After initialization it
 * registers itself for cluster change callbacks. Each callback compares the current sub-providers
 * built from the dynamic provider template against the active nodes. It drops stale providers and
 * builds new ones from the template plus each node's URL, version, revision and home directory.
 * The changes are made on copies of the provider and metadata lists, which replace the live ones
 * only when something changed; then redundancy may be reset and the provider is reloaded.
 */
package org.talleto.addon.filestore.multiple;

import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.talleto.common.ArtifactoryHome;
import org.talleto.util.CollectionUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.ClusterChangesListener;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharding provider whose cluster-derived sub-providers each stand for one active node and are
 * built from the dynamic provider template.
 */
@BinaryProviderClassInfo(nativeName = "sharding-cluster")
public class ClusterShardingBinaryProvider extends ShardingBinaryProviderImpl implements ClusterChangesListener {

    private static final Logger log = LoggerFactory.getLogger(ClusterShardingBinaryProvider.class);

    @Override
    public void initialize() {
        // The listener is registered only after the parent initialization has run.
        super.initialize();
        getCallbackService().registerClusterChangedListener(this);
    }

    @Override
    public void clusterChanged(List<ClusterNode> activeNodes) {
        // Without a dynamic template there is nothing to build per-node providers from, so
        // membership changes are ignored entirely.
        if (getProviderMetaData().getDynamicProviderMetaData() != null) {
            addOrRemove(activeNodes);
            // Redundancy follows the sub-provider count after the add/remove step, e.g. three
            // sub-providers left gives redundancy 3.
            if (getBooleanParam("fullRedundancy")) {
                setRedundancy(getSubBinaryProviders().size());
            }
            // Reload runs on every callback that has a dynamic template, even when no provider was
            // added or removed.
            reload();
        }
    }

    private void addOrRemove(List<ClusterNode> activeNodes) {
        ProviderMetaData providerMetaData = getProviderMetaData();
        // The live lists are copied so that a partial update is never visible; they are replaced
        // together at the end.
        List<BinaryProviderBase> subBinaryProviders = Lists.newArrayList(getSubBinaryProviders());
        List<ProviderMetaData> subProviderMetadata = Lists.newArrayList(providerMetaData.getSubProviderMetaData());

        List<String> idsToRemove = Lists.newArrayList();
        List<String> idsToAdd = Lists.newArrayList();
        populateAddRemoveLists(subBinaryProviders, activeNodes, idsToAdd, idsToRemove);
        if (!idsToRemove.isEmpty()) {
            // Removal must come before addition: a node whose version or URL changed is in both
            // lists, and okToAdd could refuse it while its old remote provider with the same host
            // and port were still present.
            removeProvidersFor(idsToRemove, subBinaryProviders, subProviderMetadata);
        }
        if (!idsToAdd.isEmpty()) {
            // Ids are mapped back to nodes with the same subProviderId formula used to build them.
            List<ClusterNode> nodesToAdd = activeNodes.stream()
                    .filter(node -> idsToAdd.contains(subProviderId(node)))
                    .collect(Collectors.toList());
            addProviders(nodesToAdd, subBinaryProviders, subProviderMetadata);
        }
        // only trigger update if we know that there's something changed.
        if (!idsToRemove.isEmpty() || !idsToAdd.isEmpty()) {
            // Metadata and providers are replaced together so the two lists keep matching ids.
            providerMetaData.setSubProviderMetaData(subProviderMetadata);
            getMutableBinaryProvider().setSubBinaryProviders(subBinaryProviders);
        }
    }

    /**
     * remove or add providers according new list of active nodes in cluster.  also, under certain circumstances a
     * provider needs updated version.  ie: node goes offline and comes back with new installation.  the provider
     * information has not changed, except the version or redirect URL... In this case we want the old "remote" provider
     * to be removed and add a new one with the correct/up-to date information.  these are handled by removing the older
     * provider and re-adding it in the updated provider
     */
    private void populateAddRemoveLists(List<BinaryProviderBase> subBinaryProviders, List<ClusterNode> activeNodes,
                                        List<String> idsToAdd, List<String> idsToRemove) {
        // Only sub-providers whose id contains the dynamic template id take part in the
        // comparison; all others are never removed here.
        String dynamicProviderId = getProviderMetaData().getDynamicProviderMetaData().getId();
        Map<String, BinaryProviderBase> currentProvidersById = subBinaryProviders.stream()
                .filter(provider -> provider.getId().contains(dynamicProviderId))
                .collect(Collectors.toMap(BinaryProviderBase::getId, Function.identity()));
        // toMap throws IllegalStateException if two active nodes share a node id, since they would
        // map to the same sub-provider id.
        Map<String, ClusterNode> activeNodesById = activeNodes.stream()
                .collect(Collectors.toMap(this::subProviderId, Function.identity()));

        // look for providers to remove
        idsToRemove.addAll(
                currentProvidersById.keySet().stream().filter(
                        currentId -> !activeNodesById.keySet().contains(currentId) ||
                                !sameVersion(currentProvidersById.get(currentId), activeNodesById.get(currentId)) ||
                                !sameUrl(currentProvidersById.get(currentId), activeNodesById.get(currentId)))
                        .collect(Collectors.toList()));
        // look for providers to add
        idsToAdd.addAll(activeNodesById.keySet().stream().filter(
                activeId -> !currentProvidersById.keySet().contains(activeId) ||
                        !sameVersion(currentProvidersById.get(activeId), activeNodesById.get(activeId)) ||
                        !sameUrl(currentProvidersById.get(activeId), activeNodesById.get(activeId)))
                .collect(Collectors.toList()));
    }

    /**
     * Objects.equals treats two nulls as equal; the callers short-circuit, so both arguments are
     * non-null here.
     */
    private boolean sameVersion(BinaryProviderBase binaryProvider, ClusterNode clusterNode) {
        return Objects.equals(binaryProvider.getParam("remoteVersion"), clusterNode.getVersion());
    }

    private boolean sameUrl(BinaryProviderBase binaryProvider, ClusterNode clusterNode) {
        return Objects.equals(binaryProvider.getParam("remoteUrl"), clusterNode.getUrl());
    }

    private void removeProvidersFor(List<String> idsToRemove, List<BinaryProviderBase> subBinaryProviders,
                                    List<ProviderMetaData> subProvidersMetadata) {
        // Also guards direct calls, though addOrRemove already skips empty lists.
        if (CollectionUtils.isNullOrEmpty(idsToRemove)) {
            return;
        }
        Iterator<BinaryProviderBase> subProviders = subBinaryProviders.iterator();
        while (subProviders.hasNext()) {
            BinaryProviderBase currentProvider = subProviders.next();
            if (idsToRemove.contains(currentProvider.getId())) {
                // Only state-aware providers are destroyed before being dropped; other types are
                // simply removed from the list.
                if (currentProvider instanceof StateAwareFileBinaryProviderImpl) {
                    ((StateAwareFileBinaryProviderImpl) currentProvider).destroy();
                }
                subProviders.remove();
            }
        }
        // Metadata entries are dropped by the same ids so they stay aligned with the provider
        // list.
        subProvidersMetadata.removeIf(subProviderMetadata -> idsToRemove.contains(subProviderMetadata.getId()));
    }

    private void addProviders(List<ClusterNode> nodesToAdd, List<BinaryProviderBase> subBinaryProviders,
                              List<ProviderMetaData> subProvidersMetadata) {
        if (CollectionUtils.isNullOrEmpty(nodesToAdd)) {
            return;
        }
        ProviderMetaData providerMetaData = getProviderMetaData();
        ProviderMetaData dynamicProviderMetaData = providerMetaData.getDynamicProviderMetaData();
        // okToAdd is evaluated lazily per node against a list that grows inside forEach, so a
        // provider added earlier in this loop can block a later node with the same endpoint.
        nodesToAdd.stream().filter(newNode -> okToAdd(newNode, subBinaryProviders)).forEach(clusterNode -> {
            ProviderMetaData current = new ProviderMetaData(dynamicProviderMetaData);
            // Using subProviderId here lets the next cluster change find this provider again.
            current.setId(subProviderId(clusterNode));
            // remoteUrl and remoteVersion are the values sameUrl and sameVersion compare on later
            // changes; remoteRevision is stored but not compared.
            current.getParams().add(new Param("remoteUrl", clusterNode.getUrl()));
            current.getParams().add(new Param("remoteVersion", clusterNode.getVersion()));
            current.getParams().add(new Param("remoteRevision", String.valueOf(clusterNode.getRevision())));
            current.getParams().add(new Param("artifactoryHomeDir", ArtifactoryHome.get().getHomeDir().getAbsolutePath()));
            subProvidersMetadata.add(current);
            // The metadata is added before the provider is built from it.
            BinaryProviderBase newBinaryProvider = BinaryProviderFactory.buildProvider(current, getCallbackService());
            subBinaryProviders.add(newBinaryProvider);
        });
    }

    /**
     * Rejects a node whose endpoint matches the remote URL of any existing RemoteBinaryProvider;
     * providers of other types are ignored.
     */
    private boolean okToAdd(ClusterNode newNode, List<BinaryProviderBase> currentProviders) {
        return currentProviders.stream()
                .filter(provider -> provider instanceof RemoteBinaryProvider)
                .map(provider -> ((RemoteBinaryProvider) provider).getRemoteUrl())
                .noneMatch(existingProviderUrl -> sameEndpoint(existingProviderUrl, newNode));
    }

    private boolean sameEndpoint(String existingTarget, ClusterNode newNode) {
        try {
            URL existing = new URL(existingTarget);
            URL newGuy = new URL(newNode.getUrl());
            return existing.getHost().equalsIgnoreCase(newGuy.getHost()) && existing.getPort() == newGuy.getPort();
        } catch (MalformedURLException e) {
            log.warn("Can't parse URL for new node {} -> {}.  It will not be added to the cluster sharding provider.",
                    newNode, e.getMessage());
            log.debug("", e);
            return false;
        }
    }

    private String subProviderId(ClusterNode clusterNode) {
        // Ids take the form provider id, template id and node id joined by dots, e.g.
        // "shard.remote.n2".
        return getId() + "." + getProviderMetaData().getDynamicProviderMetaData().getId() + "." + clusterNode.getNodeId();
    }

    @Override
    public void destroy() {
    }
}
