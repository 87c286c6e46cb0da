// Stand-in for the server core: a metadata kind of stored items and its XML.
package org.talleto.md;

public class MetadataDefinition<T> {

    private final XmlProvider<T> xmlProvider;

    public MetadataDefinition(XmlProvider<T> xmlProvider) {
        this.xmlProvider = xmlProvider;
    }

    public XmlProvider<T> getXmlProvider() {
        return xmlProvider;
    }

    /**
     * Writes and reads the metadata as XML.
     */
    public interface XmlProvider<T> {

        String toXml(T metadata);

        T fromXml(String xml);
    }
}
