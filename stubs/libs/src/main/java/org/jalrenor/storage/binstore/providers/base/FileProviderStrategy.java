// Stand-in for the maker's binary-store library: a folder of binaries by SHA-1 that a provider keeps (e.g. the eventual provider's queue).
package org.jalrenor.storage.binstore.providers.base;

import java.io.File;

public interface FileProviderStrategy {

    /**
     * The folder; a binary lies at FilePersistenceHelper.getRelativePath(sha1) under it.
     */
    File getBinariesDir();
}
