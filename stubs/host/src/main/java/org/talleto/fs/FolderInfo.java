// Stand-in for the server core: a stored folder.
package org.talleto.fs;

public interface FolderInfo extends ItemInfo {
}
