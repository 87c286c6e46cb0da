// Stand-in for the maker's common library: a list of strings given as one comma-separated text (a REST parameter).
package org.jalrenor.common;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class StringList extends ArrayList<String> {

    public StringList() {
    }

    public StringList(String commaSeparated) {
        for (String value : StringUtils.split(commaSeparated == null ? "" : commaSeparated, ",")) {
            if (StringUtils.isNotBlank(value)) {
                add(value.trim());
            }
        }
    }

    @Override
    public String toString() {
        return String.join(",", this);
    }
}
