// Stand-in for the server core: what is known of a stored folder.
package org.talleto.fs;

public interface FolderInfo extends ItemInfo {
}
