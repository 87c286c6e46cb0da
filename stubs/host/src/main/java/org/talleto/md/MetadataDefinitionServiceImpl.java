// Stand-in for the server core: the metadata kinds of stored items, written and read as XML with the file-system
// XStream.
package org.talleto.md;

import org.springframework.stereotype.Service;
import org.talleto.factory.InfoFactoryHolder;

@Service
public class MetadataDefinitionServiceImpl implements MetadataDefinitionService {

    @Override
    public <T> MetadataDefinition<T> getMetadataDefinition(Class<T> type) {
        return new MetadataDefinition<>(new MetadataDefinition.XmlProvider<T>() {
            @Override
            public String toXml(T metadata) {
                return InfoFactoryHolder.get().getFileSystemXStream().toXML(metadata);
            }

            @Override
            public T fromXml(String xml) {
                return type.cast(InfoFactoryHolder.get().getFileSystemXStream().fromXML(xml));
            }
        });
    }
}
