// Stand-in for the server core: the fields an item query row carries.
package org.talleto.aql.model;

public enum AqlPhysicalFieldEnum {
    itemId, itemRepo, itemPath, itemName, itemCreated, itemModified, statDownloads, propertyKey, propertyValue
}
