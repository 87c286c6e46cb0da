/*
 * Parses XML-RPC documents with a DOM parser and turns <value> elements into plain Java objects.
 * parse yields the document, child and children walk direct element children, and value recurses
 * through arrays and structs using them. Null inputs pass through as null or empty results instead
 * of throwing.
 */
package org.jalrenor.repomd.pypi.rest.search;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads XML-RPC documents: the elements and the values (string, int, double, boolean, array, struct).
 */
class XmlRpc {

    private XmlRpc() {
    }

    static Document parse(InputStream inputStream) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A DOCTYPE makes parsing fail, and any parser or I/O failure comes back as
            // IllegalArgumentException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return factory.newDocumentBuilder().parse(inputStream);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an XML-RPC document: " + e.getMessage(), e);
        }
    }

    static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        // A null parent gives an empty list, so chained child calls end in null instead of
        // throwing.
        if (parent == null) {
            return children;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct element children are kept, and text and comment nodes are skipped; a
            // null name matches any tag.
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * The value of a {@code <value>} element: a String, Integer, Double, Boolean, List or Map (a value with no type
     * element is a string).
     */
    static Object value(Element value) {
        if (value == null) {
            return null;
        }
        // The first element child is the type element; a value holding only text is a string and
        // is returned untrimmed.
        Element typed = child(value, null);
        if (typed == null) {
            return value.getTextContent();
        }
        String text = typed.getTextContent().trim();
        switch (typed.getTagName()) {
            case "int":
            case "i4":
                // Trimmed text that is not a number makes valueOf throw NumberFormatException,
                // which is not caught here.
                return Integer.valueOf(text);
            case "double":
                return Double.valueOf(text);
            case "boolean":
                // Only "1" is true; "0", "true" or any other text gives false.
                return "1".equals(text);
            case "array":
                List<Object> items = new ArrayList<>();
                for (Element item : children(child(typed, "data"), "value")) {
                    items.add(value(item));
                }
                return items;
            case "struct":
                Map<String, Object> struct = new LinkedHashMap<>();
                for (Element member : children(typed, "member")) {
                    Element name = child(member, "name");
                    // Members without a name are skipped; a repeated name keeps its first position
                    // but takes the last value.
                    if (name != null) {
                        struct.put(name.getTextContent().trim(), value(child(member, "value")));
                    }
                }
                return struct;
            default:
                // The string type and unknown types return their text untrimmed.
                return typed.getTextContent();
        }
    }
}
