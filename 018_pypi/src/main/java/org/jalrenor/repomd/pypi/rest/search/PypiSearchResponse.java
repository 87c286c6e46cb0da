/*
 * Converts search results between PypiSearchResult lists and XML-RPC method responses. asXml
 * writes the results as a params array of structs, createErrorResponse writes a fixed fault, and
 * fromStream parses an answer through XmlRpc back into results. The private helpers member and
 * string build each struct member and escape its text, so every string that is written passes
 * through escapeXml.
 */
package org.jalrenor.repomd.pypi.rest.search;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

/**
 * The XML-RPC answer of a search: an array of structs with name, version, summary and _pypi_ordering.
 */
public class PypiSearchResponse {
    /**
     * Shared opening of both written documents, the success answer and the fault.
     */
    private static final String HEADER = "<?xml version='1.0'?>\n<methodResponse>\n";

    private final List<PypiSearchResult> results;

    public PypiSearchResponse(List<PypiSearchResult> results) {
        this.results = results;
    }

    public List<PypiSearchResult> getResults() {
        return results;
    }

    /**
     * Builds the whole document in memory, and the caller reads it with toString. Each result
     * becomes one struct whose ordering is written as a double, such as <double>2.0</double>, with
     * the three strings escaped. An empty list gives an empty data element.
     */
    public Writer asXml() {
        StringWriter writer = new StringWriter();
        writer.append(HEADER).append("<params>\n<param>\n<value><array><data>\n");
        for (PypiSearchResult result : results) {
            writer.append("<value><struct>\n");
            member(writer, "_pypi_ordering", "<double>" + result.getOrdering() + "</double>");
            member(writer, "version", string(result.getVersion()));
            member(writer, "name", string(result.getName()));
            member(writer, "summary", string(result.getSummary()));
            writer.append("</struct></value>\n");
        }
        writer.append("</data></array></value>\n</param>\n</params>\n</methodResponse>\n");
        return writer;
    }

    /**
     * An XML-RPC fault: the search failed.
     */
    public static Writer createErrorResponse() {
        StringWriter writer = new StringWriter();
        writer.append(HEADER).append("<fault>\n<value><struct>\n");
        member(writer, "faultCode", "<int>1</int>");
        member(writer, "faultString", string("Failed to search PyPI packages"));
        writer.append("</struct></value>\n</fault>\n</methodResponse>\n");
        return writer;
    }

    /**
     * Reads a search answer; a fault, or an answer that is no array of structs, throws IllegalArgumentException.
     */
    public static PypiSearchResponse fromStream(InputStream inputStream) {
        Element response = XmlRpc.parse(inputStream).getDocumentElement();
        if (XmlRpc.child(response, "fault") != null) {
            throw new IllegalArgumentException("The search answered a fault");
        }
        // A missing params or param element yields null here, value(null) then gives null, and the
        // array check below throws.
        Element param = XmlRpc.child(XmlRpc.child(response, "params"), "param");
        Object value = XmlRpc.value(XmlRpc.child(param, "value"));
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("The search answer is not an array");
        }
        List<PypiSearchResult> results = new ArrayList<>();
        for (Object item : (List<?>) value) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> struct = (Map<?, ?>) item;
            // A struct without a numeric _pypi_ordering gets the count of results kept so far:
            // after two kept structs, the third gets 2.0. Items that are not structs are skipped
            // and not counted.
            Object ordering = struct.get("_pypi_ordering");
            results.add(new PypiSearchResult(text(struct.get("name")), text(struct.get("version")),
                    text(struct.get("summary")),
                    ordering instanceof Number ? ((Number) ordering).doubleValue() : results.size()));
        }
        return new PypiSearchResponse(results);
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static void member(StringWriter writer, String name, String value) {
        writer.append("<member>\n<name>").append(name).append("</name>\n<value>").append(value)
                .append("</value>\n</member>\n");
    }

    /**
     * Null becomes an empty <string></string> rather than being left out.
     */
    private static String string(String value) {
        return "<string>" + (value == null ? "" : StringEscapeUtils.escapeXml(value)) + "</string>";
    }
}
