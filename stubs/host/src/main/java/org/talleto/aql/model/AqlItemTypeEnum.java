// Stand-in for the server core: the kinds of items of an item query.
package org.talleto.aql.model;

public enum AqlItemTypeEnum {
    file("file"), folder("folder");

    public final String signature;

    AqlItemTypeEnum(String signature) {
        this.signature = signature;
    }
}
