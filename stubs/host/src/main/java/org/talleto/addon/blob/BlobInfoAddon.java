// Stand-in for the server core: the blob-info add-on as the core's REST route calls it (the blob info of the closest
// stored version of a component).
package org.talleto.addon.blob;

import org.talleto.addon.Addon;
import org.talleto.api.rest.blob.ClosestBlobInfoRequest;

public interface BlobInfoAddon extends Addon {

    /**
     * The blob info (JSON), or null when a file with the request's checksum is stored already.
     */
    String getClosestBlobInfo(ClosestBlobInfoRequest request, String auth);
}
