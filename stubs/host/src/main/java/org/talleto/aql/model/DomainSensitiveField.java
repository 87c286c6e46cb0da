// Stand-in for the server core: a field of an item query row.
package org.talleto.aql.model;

public class DomainSensitiveField {

    private final AqlPhysicalFieldEnum field;

    public DomainSensitiveField(AqlPhysicalFieldEnum field) {
        this.field = field;
    }

    public AqlPhysicalFieldEnum getField() {
        return field;
    }
}
