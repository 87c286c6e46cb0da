/*
 * Parses pip's XML-RPC search call into a field map and an operator, with XmlRpc doing the DOM
 * parsing and value decoding. fromStream checks that it is a methodCall named search. It reads the
 * first parameter as the spec struct and the optional second as the operator. Any other shape is
 * rejected with IllegalArgumentException.
 */
package org.jalrenor.repomd.pypi.rest.search;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An XML-RPC {@code search(spec, operator)} call, as pip sends it: the spec maps fields (name, summary...) to a
 * value or a list of values (the first one is searched), the operator is "and" (default) or "or".
 */
public class PypiSearchRequest {

    public enum OperatorType {
        AND, OR
    }

    private final Map<String, String> searchParams;
    private final OperatorType operatorType;

    public PypiSearchRequest(Map<String, String> searchParams, OperatorType operatorType) {
        this.searchParams = searchParams;
        this.operatorType = operatorType;
    }

    /**
     * @throws IllegalArgumentException when the stream is not an XML-RPC search call
     */
    public static PypiSearchRequest fromStream(InputStream inputStream) {
        Element call = XmlRpc.parse(inputStream).getDocumentElement();
        Element methodName = XmlRpc.child(call, "methodName");
        // The method name is trimmed, so whitespace around "search" in the XML still matches.
        if (!"methodCall".equals(call.getTagName()) || methodName == null
                || !"search".equals(methodName.getTextContent().trim())) {
            throw new IllegalArgumentException("Not an XML-RPC search call");
        }
        List<Element> params = XmlRpc.children(XmlRpc.child(call, "params"), "param");
        if (params.isEmpty()) {
            throw new IllegalArgumentException("The search call has no parameters");
        }
        // LinkedHashMap keeps the fields in the order the decoded struct yields them.
        Map<String, String> searchParams = new LinkedHashMap<>();
        Object spec = XmlRpc.value(XmlRpc.child(params.get(0), "value"));
        if (!(spec instanceof Map)) {
            throw new IllegalArgumentException("The search spec is not a struct");
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) spec).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List) {
                // A list value keeps only its first element, so name: ["foo", "bar"] searches for
                // foo. An empty list drops the field.
                value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
            }
            if (value != null) {
                // Keys and values are turned into strings, so non-string XML-RPC values such as
                // ints become their text.
                searchParams.put(String.valueOf(entry.getKey()), String.valueOf(value));
            }
        }
        // AND unless a second parameter says "or".
        OperatorType operator = OperatorType.AND;
        if (params.size() > 1) {
            Object value = XmlRpc.value(XmlRpc.child(params.get(1), "value"));
            // Case and surrounding whitespace are ignored, so " OR " selects OR. Any other value,
            // including a missing one that reads as "null", keeps AND.
            if ("or".equalsIgnoreCase(String.valueOf(value).trim())) {
                operator = OperatorType.OR;
            }
        }
        return new PypiSearchRequest(searchParams, operator);
    }

    public Map<String, String> getSearchParams() {
        return searchParams;
    }

    public OperatorType getOperatorType() {
        return operatorType;
    }
}
