// Stand-in for the server core: what a storage query returns.
package org.talleto.sapi.search;

public enum VfsQueryResultType {
    FILE, FOLDER, ANY_ITEM
}
