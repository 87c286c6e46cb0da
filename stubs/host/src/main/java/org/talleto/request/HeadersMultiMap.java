// Stand-in for the server core: the headers of an outgoing remote request, several values per name.
package org.talleto.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HeadersMultiMap {
    private final Map<String, List<String>> headers = new LinkedHashMap<>();

    /**
     * Replaces every value of the header.
     */
    public void setHeader(String name, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        headers.put(name, values);
    }

    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    public String getFirst(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
