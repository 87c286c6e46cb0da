// Stand-in for the maker's binary-store library: content on its way into a provider, with its checksums, length and request headers.
package org.jalrenor.storage.binstore.ifc;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

public interface BinaryStream extends Closeable {

    /**
     * The content; a stream that computes the checksums as it is read may know them only once it is read to the end.
     */
    InputStream getStream();

    /**
     * The checksums and length of the content (after the stream was read through, when they are computed on the way).
     */
    BinaryElement getBinaryElement();

    Map<String, String> getHeaders();

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();
}
