/*
 * Reads and writes feed entries with XStream's field-by-field reflection and adds one step on each
 * side. When writing, an entry that asks for it gets namespace declarations and an xml:base
 * attribute before its fields are written. When reading, the package id is taken from the entry's
 * id and copied into its properties.
 */
package org.talleto.addon.nuget.search.feed.converter;

import com.google.common.base.Strings;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.search.feed.Entry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XStream converter for {@link org.talleto.addon.nuget.search.feed.Entry}
 */
public class EntryConverter extends ReflectionConverter {
    private static final Logger log = LoggerFactory.getLogger(EntryConverter.class);

    public EntryConverter(final Mapper mapper, final ReflectionProvider reflectionProvider) {
        super(mapper, reflectionProvider);
    }

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        Entry entry = (Entry) source;
        // These attributes go on before super.marshal writes the child nodes, so they belong to
        // the entry element itself.
        if (entry.isAddXmlAttributes()) {
            writer.addAttribute("xmlns", "http://www.w3.org/2005/Atom");
            writer.addAttribute("xmlns:d", "http://schemas.microsoft.com/ado/2007/08/dataservices");
            writer.addAttribute("xmlns:m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
            writer.addAttribute("xml:base", StringUtils.substringBefore(entry.getId(), "Packages(Id"));
        }
        super.marshal(source, writer, context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean canConvert(Class type) {
        // The class must match exactly, so subclasses of Entry are not handled here.
        return type.equals(Entry.class);
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
        // The fields are filled in first, so the entry's id is already set when the package id is
        // derived from it.
        Entry entry = (Entry) super.unmarshal(reader, context);
        injectContent(entry);
        return entry;
    }

    private void injectContent(Entry entry) {
        injectId(entry);
    }

    private void injectId(Entry entry) {
        String entryId = entry.getId();
        String id = StringExtractor.getIdContent(entryId);
        // If the result is null or empty, the properties id keeps its parsed value and only an
        // error is logged, so reading goes on.
        if (!Strings.isNullOrEmpty(id)) {
            entry.getProperties().setId(id);
        } else {
            log.error("Can't fetch package id from entry.id \"{}\".", entryId);
        }
    }
}
