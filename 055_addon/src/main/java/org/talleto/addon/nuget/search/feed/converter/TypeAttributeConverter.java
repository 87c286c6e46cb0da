/*
 * Converters that tag a value's element with a type attribute and then let XStream write the value
 * itself. The base class writes the attribute from a namespace prefix and the name returned by
 * getType. Each nested subclass fixes one type name. Because they take no constructor arguments,
 * they can be created reflectively when a field names one of them.
 */
package org.talleto.addon.nuget.search.feed.converter;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import javax.annotation.Nonnull;

/**
 * A base converter that adds the 'type' attribute to fields in {@link org.talleto.addon.nuget.search.feed.Properties}
 */
public abstract class TypeAttributeConverter implements Converter {
    /**
     * A prefix that includes its colon, such as "m:", joined directly to "type"; it may be empty.
     */
    private String namespace;

    protected TypeAttributeConverter() {
        this("m:");
    }

    protected TypeAttributeConverter(@Nonnull String namespace) {
        this.namespace = namespace;
    }

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        // For Int32 this writes m:type="Edm.Int32", and for Text, with its empty prefix,
        // type="text".
        writer.addAttribute(namespace + "type", getType());
        // The value goes to whichever converter is registered for its own class, so only the
        // attribute is added here.
        context.convertAnother(source);
    }

    protected abstract String getType();

    @Override
    public Object unmarshal(final HierarchicalStreamReader hierarchicalStreamReader, final UnmarshallingContext unmarshallingContext) {
        return unmarshallingContext.convertAnother(unmarshallingContext.currentObject(), unmarshallingContext.getRequiredType());
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean canConvert(final Class aClass) {
        // This accepts every type, so which values get a given subclass depends on where it is
        // attached.
        return true;
    }

    /**
     * Inside this class, Boolean and Double refer to these nested classes and hide the java.lang
     * types of the same names.
     */
    public static class Boolean extends TypeAttributeConverter {
        @Override
        protected String getType() {
            return "Edm.Boolean";
        }
    }

    public static class DateTime extends TypeAttributeConverter {
        @Override
        protected String getType() {
            return "Edm.DateTime";
        }
    }

    public static class Decimal extends TypeAttributeConverter {
        @Override
        protected String getType() {
            return "Edm.Decimal";
        }
    }

    public static class Double extends TypeAttributeConverter {
        @Override
        protected String getType() {
            return "Edm.Double";
        }
    }

    public static class Int32 extends TypeAttributeConverter {
        @Override
        protected String getType() {
            return "Edm.Int32";
        }
    }

    public static class Int64 extends TypeAttributeConverter {
        @Override
        protected String getType() {
            return "Edm.Int64";
        }
    }


    public static class Text extends TypeAttributeConverter {
        /**
         * An empty prefix gives a plain, unprefixed type attribute.
         */
        public Text() {
            super("");
        }

        @Override
        protected String getType() {
            return "text";
        }
    }
}
