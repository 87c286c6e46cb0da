// Stand-in for the maker's binary-store library: one provider of the chain as the configuration gives it: id, type, params, properties, the next provider
// down and the sub-providers (and, for cluster sharding, the template of the providers made per node).
package org.jalrenor.storage.binstore.config.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ProviderMetaData {

    private String id;
    private final String type;
    private final Set<Param> params = new LinkedHashSet<>();
    private final Set<Property> properties = new LinkedHashSet<>();
    private ProviderMetaData providerMetaData;
    private List<ProviderMetaData> subProviderMetaData = new ArrayList<>();
    private ProviderMetaData dynamicProviderMetaData;

    public ProviderMetaData(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * A copy of the given provider (params and properties copied, the providers below shared).
     */
    public ProviderMetaData(ProviderMetaData other) {
        this(other.id, other.type);
        for (Param param : other.params) {
            params.add(new Param(param.getName(), param.getValue()));
        }
        properties.addAll(other.properties);
        providerMetaData = other.providerMetaData;
        subProviderMetaData.addAll(other.subProviderMetaData);
        dynamicProviderMetaData = other.dynamicProviderMetaData;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public Set<Param> getParams() {
        return params;
    }

    /**
     * The value of the param with this name (the last one given wins), null when there is none.
     */
    public String getParamValue(String name) {
        String value = null;
        for (Param param : params) {
            if (param.getName().equals(name)) {
                value = param.getValue();
            }
        }
        return value;
    }

    public void addParam(Param param) {
        params.add(param);
    }

    public Set<Property> getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                return property.getValue();
            }
        }
        return null;
    }

    public void addProperty(Property property) {
        properties.remove(property);
        properties.add(property);
    }

    /**
     * The next provider down the chain, null at the bottom.
     */
    public ProviderMetaData getProviderMetaData() {
        return providerMetaData;
    }

    public void setProviderMetaData(ProviderMetaData providerMetaData) {
        this.providerMetaData = providerMetaData;
    }

    public List<ProviderMetaData> getSubProviderMetaData() {
        return subProviderMetaData;
    }

    public void setSubProviderMetaData(List<ProviderMetaData> subProviderMetaData) {
        this.subProviderMetaData = subProviderMetaData;
    }

    public void addSubProvider(ProviderMetaData subProvider) {
        subProviderMetaData.add(subProvider);
    }

    public ProviderMetaData getDynamicProviderMetaData() {
        return dynamicProviderMetaData;
    }

    public void setDynamicProviderMetaData(ProviderMetaData dynamicProviderMetaData) {
        this.dynamicProviderMetaData = dynamicProviderMetaData;
    }

    @Override
    public String toString() {
        return id + "(" + type + ")";
    }
}
