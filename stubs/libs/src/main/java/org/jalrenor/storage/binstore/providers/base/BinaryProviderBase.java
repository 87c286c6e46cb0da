// Stand-in for the maker's binary-store library: a provider of the chain: its configuration (params, properties), the next provider down, its
// sub-providers and the manager that made it (the callback service); by default it passes each call to the next one.
package org.jalrenor.storage.binstore.providers.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManager;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;

public abstract class BinaryProviderBase implements BinaryProvider {

    /**
     * The answer of a provider that cannot tell its space (cloud stores): no limit.
     */
    public static final StorageInfo INFINITE_STORAGE_INFO =
            new StorageInfoImpl(Long.MAX_VALUE, 0, Long.MAX_VALUE, 0, 100);

    private ProviderMetaData providerMetaData;
    private BinaryProviderBase next;
    private List<BinaryProviderBase> subBinaryProviders = new ArrayList<>();
    private BinaryProviderManager binaryProviderManager;
    private final MutableBinaryProvider mutableBinaryProvider = new MutableBinaryProvider();

    /**
     * Called once the provider has its configuration, its next provider and its sub-providers.
     */
    public void initialize() {
    }

    public void destroy() {
    }

    /**
     * The next provider down the chain; below the last one an empty provider that holds nothing.
     */
    public BinaryProviderBase next() {
        if (next == null) {
            next = new EmptyBinaryProvider();
            next.mutableBinaryProvider.setProviderMetaData(new ProviderMetaData("empty", "empty"));
            next.mutableBinaryProvider.setBinaryProviderManager(binaryProviderManager);
        }
        return next;
    }

    public List<BinaryProviderBase> getSubBinaryProviders() {
        return subBinaryProviders;
    }

    /**
     * The sub-providers that the configuration does not make read-only (param writeEnabled=false).
     */
    public List<BinaryProviderBase> getWriteableSubBinaryProviders() {
        return subBinaryProviders.stream()
                .filter(provider -> !"false".equalsIgnoreCase(StringUtils.trim(provider.getParam("writeEnabled"))))
                .collect(Collectors.toList());
    }

    public String getId() {
        return providerMetaData.getId();
    }

    public ProviderMetaData getProviderMetaData() {
        return providerMetaData;
    }

    /**
     * The provider's type, the name its class is registered by (e.g. "s3").
     */
    public String getType() {
        return providerMetaData.getType();
    }

    public BinaryProviderManager getCallbackService() {
        return binaryProviderManager;
    }

    public MutableBinaryProvider getMutableBinaryProvider() {
        return mutableBinaryProvider;
    }

    public String getParam(String name) {
        return providerMetaData.getParamValue(name);
    }

    public int getIntParam(String name) {
        String value = StringUtils.trim(getParam(name));
        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
    }

    public long getLongParam(String name) {
        String value = StringUtils.trim(getParam(name));
        return StringUtils.isBlank(value) ? 0L : Long.parseLong(value);
    }

    public boolean getBooleanParam(String name) {
        return Boolean.parseBoolean(StringUtils.trim(getParam(name)));
    }

    public Set<Property> getProperties() {
        return providerMetaData.getProperties();
    }

    public String getProperty(String name) {
        return providerMetaData.getProperty(name);
    }

    /**
     * Shows the collector this provider, the providers below it and their sub-providers.
     */
    public void collect(BinaryProviderCollector<?> collector) {
        collector.collect(this);
        subBinaryProviders.forEach(sub -> sub.collect(collector));
        if (next != null && !(next instanceof EmptyBinaryProvider)) {
            next.collect(collector);
        }
    }

    /**
     * Adds this provider's answer to the request's response map and answers the map.
     */
    public BinaryProvidersResponseMap addResponse(BinaryElementState state, BinaryElementRequest request) {
        return request.response().add(getId(), state);
    }

    @Nonnull
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        return next().exists(request);
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException {
        return next().getStream(request);
    }

    @Nonnull
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        return next().addStream(binaryStream);
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        return next().delete(request);
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        return next().getStorageInfo();
    }

    /**
     * Whether a provider down the chain can hand the client a URL to fetch the binary from directly.
     */
    public boolean canGenerateRedirection(BinaryElementRequest request) {
        return next().canGenerateRedirection(request);
    }

    public String getSignedUrl(BinaryElementRequest request) {
        return next().getSignedUrl(request);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + providerMetaData + "]";
    }

    /**
     * What the factory (and providers that rebuild their sub-providers) set on a provider.
     */
    public class MutableBinaryProvider {

        public ProviderMetaData getProviderMetaData() {
            return providerMetaData;
        }

        public void setProviderMetaData(ProviderMetaData metaData) {
            providerMetaData = metaData;
        }

        public void setNext(BinaryProviderBase nextProvider) {
            next = nextProvider;
        }

        public void setSubBinaryProviders(List<BinaryProviderBase> providers) {
            subBinaryProviders = providers;
        }

        public void setBinaryProviderManager(BinaryProviderManager manager) {
            binaryProviderManager = manager;
        }
    }
}
