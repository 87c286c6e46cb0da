// Stand-in for the server core: the add-on that serves stored binaries by their SHA-256, whole or in byte ranges.
package org.talleto.addon.binary.provider;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.talleto.addon.Addon;
import org.talleto.api.rest.binary.services.Part;

public interface BinaryProviderApiAddon extends Addon {

    InputStream getBinaryBySha256(String sha256);

    /**
     * The bytes from start (inclusive) to end (exclusive).
     */
    InputStream getBinaryPartBySha256(String sha256, long start, long end);

    /**
     * Copies the parts (in order, each from its start to its end, exclusive) of the binary's content given as
     * inputStream to outputStream; closes both.
     */
    void getBinaryPartsBySha256(String sha256, List<Part> ranges, InputStream inputStream, OutputStream outputStream);
}
