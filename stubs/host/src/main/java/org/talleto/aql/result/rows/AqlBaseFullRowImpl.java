// Stand-in for the server core: a row of an item query with the item's fields and those of its joined domains (a
// property, the download statistics).
package org.talleto.aql.result.rows;

public class AqlBaseFullRowImpl extends AqlItem {

    private final String key;
    private final String value;

    public AqlBaseFullRowImpl(AqlItem item, String key, String value) {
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

    /**
     * How often the item was downloaded (the stand-in keeps no download statistics: 0).
     */
    public int getDownloads() {
        return 0;
    }
}
