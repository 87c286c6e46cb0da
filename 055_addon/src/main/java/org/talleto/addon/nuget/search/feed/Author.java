package org.talleto.addon.nuget.search.feed;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The Atom author of a feed or an entry: one name element per author of the comma separated list.
 */
@XStreamAlias("author")
public class Author implements Serializable {

    @XStreamImplicit(itemFieldName = "name")
    private List<String> names = new ArrayList<>();

    public Author() {
    }

    public Author(String authors) {
        for (String name : StringUtils.split(StringUtils.defaultString(authors), ',')) {
            names.add(name.trim());
        }
    }

    public List<String> getNames() {
        return names != null ? names : new ArrayList<>();
    }

    public void setNames(List<String> names) {
        this.names = names;
    }
}
