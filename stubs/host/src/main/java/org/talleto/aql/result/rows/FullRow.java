// Stand-in for the server core: a row of an item query with every field the query can return (the item, its id and
// one of its properties).
package org.talleto.aql.result.rows;

public class FullRow extends AqlProperty {

    private final long nodeId;

    public FullRow(AqlItem item, String key, String value, long nodeId) {
        super(item, key, value);
        this.nodeId = nodeId;
    }

    public long getNodeId() {
        return nodeId;
    }
}
