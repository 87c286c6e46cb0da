// Stand-in for the server core: the metadata kinds of stored items (properties, download statistics) and their XML.
package org.talleto.md;

public interface MetadataDefinitionService {

    <T> MetadataDefinition<T> getMetadataDefinition(Class<T> type);

    /**
     * The definition of the metadata of the name (e.g. artifactory.stats); its XML is read as the types it names.
     */
    default MetadataDefinition<Object> getMetadataDefinition(String metadataName, boolean createIfEmpty) {
        return getMetadataDefinition(Object.class);
    }
}
