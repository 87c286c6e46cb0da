// Stand-in for the maker's binary-store library: a provider that can list the binaries it holds (as BinaryElement objects written to the stream).
package org.jalrenor.storage.binstore.providers.base;

import java.io.ObjectOutputStream;
import java.util.Map;

import javax.annotation.Nullable;

public interface BinaryProviderFileCollectionSupport {

    void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out);
}
