/*
 * Writes a Properties object by hand as a flat list of prefixed elements, one per field, and
 * leaves reading to the XStream context. For each field it picks the element name from its alias
 * or its Java name. A field's own converter, if the field names one, writes the value; otherwise
 * the converter registered for the value's class does. Null values are written as explicit null
 * markers only where a field allows them.
 */
package org.talleto.addon.nuget.search.feed.converter;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import org.talleto.addon.nuget.search.feed.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XStream converter for {@link org.talleto.addon.nuget.search.feed.Properties}
 */
public class PropertiesConverter implements Converter {
    private static final Logger log = LoggerFactory.getLogger(PropertiesConverter.class);

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        // Both prefixes are declared on this element, so every child element below can use d: and
        // m: names.
        writer.addAttribute("xmlns:m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
        writer.addAttribute("xmlns:d", "http://schemas.microsoft.com/ado/2007/08/dataservices");

        // Only fields declared on the runtime class itself are written, not inherited ones, in the
        // order reflection returns them.
        for (Field field : source.getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(XStreamOmitField.class)) {
                // This lets private fields be read.
                field.setAccessible(true);
                String fieldName;
                if (field.isAnnotationPresent(XStreamAlias.class)) {
                    XStreamAlias alias = field.getAnnotation(XStreamAlias.class);
                    fieldName = alias.value();
                } else {
                    fieldName = field.getName();
                }
                try {
                    Object value = field.get(source);
                    // Three cases follow: a value is written as content, a null @Nullable field
                    // becomes an empty element with m:null="true", and any other null field is
                    // left out.
                    if (value != null) {
                        writer.startNode("d:" + fieldName);
                        if (field.isAnnotationPresent(XStreamConverter.class)) {
                            XStreamConverter converter = field.getAnnotation(XStreamConverter.class);
                            // The converter named by the annotation is created with its
                            // no-argument constructor, so such converters must have one.
                            context.convertAnother(value, (Converter) converter.value().newInstance());
                        } else {
                            context.convertAnother(value);
                        }
                        writer.endNode();
                    } else if (field.isAnnotationPresent(Nullable.class)) {
                        writer.startNode("d:" + fieldName);
                        writer.addAttribute("m:null", "true");
                        writer.endNode();
                    }
                } catch (Exception e) {
                    // A failure is logged and confined to this field, and the loop goes on with
                    // the next one.
                    log.error("Unable to convert NuGet Properties field '{}': {}", fieldName, e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to convert NuGet Properties field '{}'", e);
                    }
                }
            }
        }
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
        // Reading is handed back to the context with the current object and the required type
        // instead of being parsed here.
        return context.convertAnother(context.currentObject(), context.getRequiredType());
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean canConvert(Class type) {
        return type.equals(Properties.class);
    }
}
