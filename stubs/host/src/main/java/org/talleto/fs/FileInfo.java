// Stand-in for the server core: what is known of a stored file.
package org.talleto.fs;

public interface FileInfo extends ItemInfo {

    long getSize();

    String getSha1();
}
