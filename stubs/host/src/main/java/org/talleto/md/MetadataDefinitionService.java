// Stand-in for the server core: the metadata kinds of stored items (properties, download statistics) and their XML.
package org.talleto.md;

public interface MetadataDefinitionService {

    <T> MetadataDefinition<T> getMetadataDefinition(Class<T> type);
}
