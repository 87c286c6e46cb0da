// Stand-in for the server core: XStream instances as the REST layer and the add-ons use them.
package org.talleto.factory.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.mapper.MapperWrapper;

public abstract class XStreamFactory {

    /**
     * An XStream that writes field names with underscores as they are (gem_uri, not gem__uri) and reads any type.
     */
    public static XStream createWithUnderscoreFriendly() {
        XStream xStream = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("_-", "_")));
        xStream.allowTypesByWildcard(new String[]{"**"});
        return xStream;
    }

    /**
     * An XStream over the annotated classes that skips the elements the classes have no field for, and reads the
     * OData data-service properties of a feed (d:Version) into the fields aliased by their names (Version).
     */
    public static XStream createMissingFieldTolerating(Class<?>[] annotatedClasses) {
        XStream xStream = new XStream() {
            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    @Override
                    public String realMember(Class type, String serialized) {
                        return super.realMember(type, serialized.startsWith("d:") ? serialized.substring(2) : serialized);
                    }
                };
            }
        };
        xStream.ignoreUnknownElements();
        xStream.allowTypes(annotatedClasses);
        xStream.processAnnotations(annotatedClasses);
        return xStream;
    }

    /**
     * An XStream over the annotated classes (their aliases), reading only the types of their packages.
     */
    public static XStream create(Class<?>... annotatedClasses) {
        XStream xStream = new XStream();
        for (Class<?> annotatedClass : annotatedClasses) {
            xStream.allowTypesByWildcard(new String[]{annotatedClass.getPackage().getName() + ".*"});
        }
        xStream.processAnnotations(annotatedClasses);
        return xStream;
    }
}
