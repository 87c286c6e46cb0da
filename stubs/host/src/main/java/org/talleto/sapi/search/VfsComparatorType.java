// Stand-in for the server core: the comparators of a storage query.
package org.talleto.sapi.search;

public enum VfsComparatorType {
    EQUAL, NOT_EQUAL, GREATER_THAN, GREATER_THAN_EQUAL, LOWER_THAN, LOWER_THAN_EQUAL
}
