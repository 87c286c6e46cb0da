// Stand-in for the server core: a row of an item query that includes properties: a file with one of its properties.
package org.talleto.aql.result.rows;

public class AqlProperty extends AqlItem {

    private final String key;
    private final String value;

    public AqlProperty(AqlItem item, String key, String value) {
        super(item.getRepo(), item.getPath(), item.getName(), item.getSize(), item.getCreated().getTime(),
                item.getModified().getTime(), item.getActualSha1());
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
