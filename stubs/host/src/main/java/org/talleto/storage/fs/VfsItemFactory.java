// Stand-in for the server core: a repository whose storage makes the items of its paths (known by its key).
package org.talleto.storage.fs;

public interface VfsItemFactory {

    String getKey();
}
