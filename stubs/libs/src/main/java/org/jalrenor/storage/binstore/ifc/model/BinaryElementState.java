// Stand-in for the maker's binary-store library: whether a provider holds a binary (DELETING: it is marked for deletion).
package org.jalrenor.storage.binstore.ifc.model;

public enum BinaryElementState {
    PRESENT, NOT_PRESENT, DELETING
}
