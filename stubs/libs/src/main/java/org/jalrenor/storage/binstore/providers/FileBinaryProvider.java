// Stand-in for the maker's binary-store library: a provider that keeps binaries as files named by SHA-1 under a folder.
package org.jalrenor.storage.binstore.providers;

import java.io.File;

public interface FileBinaryProvider {

    File getBinariesDir();

    File getFile(String sha1);
}
