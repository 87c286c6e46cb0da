/*
 * An XStream reflection converter used only for Feed. It declares the Atom default namespace and
 * the OData d: and m: prefixes as attributes of the feed element. It then lets the reflection
 * converter write the fields as usual. The m: and d: aliases used by the entry properties rely on
 * these declarations.
 */
package org.talleto.addon.nuget.search.feed.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import org.talleto.addon.nuget.search.feed.Feed;

/**
 * XStream converter for {@link Feed}: writes the Atom and OData namespaces on the feed element.
 */
public class FeedConverter extends ReflectionConverter {

    public FeedConverter(final Mapper mapper, final ReflectionProvider reflectionProvider) {
        super(mapper, reflectionProvider);
    }

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        // The attributes must be added before super.marshal writes child elements, since XStream's
        // writer takes attributes only before the first child.
        writer.addAttribute("xmlns", "http://www.w3.org/2005/Atom");
        writer.addAttribute("xmlns:d", "http://schemas.microsoft.com/ado/2007/08/dataservices");
        writer.addAttribute("xmlns:m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
        super.marshal(source, writer, context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean canConvert(Class type) {
        // Exact class match, so subclasses of Feed are not handled by this converter.
        return type.equals(Feed.class);
    }
}
