// Stand-in for the server core: XStream instances as the core makes them.
package org.talleto.factory.xstream;

import com.thoughtworks.xstream.XStream;

public abstract class XStreamFactory {

    private XStreamFactory() {
    }

    /**
     * An XStream over the annotated classes that skips the elements the classes have no field for.
     */
    public static XStream createMissingFieldTolerating(Class<?>[] annotatedClasses) {
        XStream xStream = new XStream();
        xStream.ignoreUnknownElements();
        xStream.allowTypes(annotatedClasses);
        xStream.processAnnotations(annotatedClasses);
        return xStream;
    }
}
