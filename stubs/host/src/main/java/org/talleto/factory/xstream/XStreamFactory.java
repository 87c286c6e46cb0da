// Stand-in for the server core: XStream instances as the REST layer uses them.
package org.talleto.factory.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

public abstract class XStreamFactory {

    /**
     * An XStream that writes field names with underscores as they are (gem_uri, not gem__uri) and reads any type.
     */
    public static XStream createWithUnderscoreFriendly() {
        XStream xStream = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("_-", "_")));
        xStream.allowTypesByWildcard(new String[]{"**"});
        return xStream;
    }
}
