// Stand-in for the server core: a stored file with its size and checksums.
package org.talleto.fs;

public interface FileInfo extends ItemInfo, RepoResourceInfo {

    String getSha2();
}
