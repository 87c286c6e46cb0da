// Stand-in for the server core: reads the REST layer's XML bodies of the classes annotated with @XStreamAlias (e.g.
// the HA task propagation request), with XStream.
package org.talleto.rest.common.provider;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import org.springframework.stereotype.Component;

@Component
@Provider
@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
public class XStreamAliasProvider implements MessageBodyReader<Object> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type.isAnnotationPresent(XStreamAlias.class);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) {
        XStream xStream = new XStream();
        xStream.processAnnotations(type);
        // the class and the classes it names (a class attribute is read as its name)
        xStream.allowTypes(new Class[]{type, Class.class});
        return xStream.fromXML(entityStream);
    }
}
