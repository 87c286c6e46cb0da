// Stand-in for the server core: a stored item (file or folder) to change; here, to add a watch to.
package org.talleto.storage.fs;

import org.talleto.fs.MutableWatcherInfo;
import org.talleto.sapi.fs.VfsItem;

public interface MutableVfsItem extends VfsItem {

    void addWatch(MutableWatcherInfo watch);
}
