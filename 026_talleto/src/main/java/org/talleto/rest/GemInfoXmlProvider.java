/*
 * JAX-RS writer that turns GemInfoForRest objects, or generic types over it, into UTF-8 XML. It
 * writes through a single XStream built once when the class loads. Aliases name the elements
 * rubygem and dependency, and any List is named rubygems.
 */
package org.talleto.rest;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.talleto.addon.gems.helpers.RestHelper;
import org.talleto.addon.gems.model.GemInfoForRest;
import org.talleto.addon.gems.util.GemsResourceConstants;
import org.talleto.factory.xstream.XStreamFactory;
import org.jalrenor.metadata.extractor.model.GemDependencyInfo;

/**
 * MessageBodyWriter: provides xml for GemDependencyInfo & GemInfoForRest.
 *
 *
 */
@SuppressWarnings("rawtypes")
@Provider
@Produces(value = {"application/xml"})
public class GemInfoXmlProvider implements MessageBodyWriter<Object> {
    public static final Class TYPE = GemInfoForRest.class;
    public static final XStream xStream = buildXStream();

    private static XStream buildXStream() {
        // The XStream is built once and shared by every writeTo call.
        XStream xStream = XStreamFactory.createWithUnderscoreFriendly();
        // Annotations on the model are processed first; the aliases that follow set the element
        // names.
        xStream.processAnnotations(TYPE);
        xStream.alias("rubygem", TYPE);
        xStream.alias("dependency", GemDependencyInfo.class);
        // Every List is written under this name, so a list of gems comes out as
        // <rubygems><rubygem>...</rubygem></rubygems>.
        xStream.alias("rubygems", List.class);
        return xStream;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        // Accepts the class or its subclasses, or a generic type such as a list of it, which
        // RestHelper decides.
        return TYPE.isAssignableFrom(type) || RestHelper.isGenericTo(genericType, TYPE);
    }

    @Override
    public long getSize(Object o, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // Returning -1 tells JAX-RS the length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> map, OutputStream outputStream)
            throws IOException, WebApplicationException {
        // Closing the writer flushes the encoded bytes and also closes the entity stream.
        try (final OutputStreamWriter writer = new OutputStreamWriter(outputStream, GemsResourceConstants.DEFAULT_ENCODING)) {
            xStream.toXML(o, writer);
        }
    }
}
