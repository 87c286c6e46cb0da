// Stand-in for the server core: properties given as one REST parameter, "key1=v1,v2|key2=v3" (a key without "="
// has no value).
package org.talleto.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.talleto.descriptor.property.Property;

public class KeyValueList extends ArrayList<String> {

    public KeyValueList(String input) {
        for (String pair : StringUtils.split(input == null ? "" : input, '|')) {
            add(pair);
        }
    }

    public Map<Property, List<String>> toPropertyMap() {
        Map<Property, List<String>> map = new LinkedHashMap<>();
        for (String pair : this) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            List<String> values = new ArrayList<>();
            if (equals >= 0) {
                for (String value : StringUtils.split(pair.substring(equals + 1), ',')) {
                    values.add(value);
                }
            }
            map.put(new Property(key), values);
        }
        return map;
    }
}
