// Stand-in for the server core: when and by whom an item's properties were last changed.
package org.talleto.storage.fs.service;

public class ItemMetaInfo {

    private final long propsModified;
    private final String propsModifiedBy;

    public ItemMetaInfo(long propsModified, String propsModifiedBy) {
        this.propsModified = propsModified;
        this.propsModifiedBy = propsModifiedBy;
    }

    public long getPropsModified() {
        return propsModified;
    }

    public String getPropsModifiedBy() {
        return propsModifiedBy;
    }
}
