// Stand-in for the server core: its default (unlicensed) blob-info add-on, which finds no blob info.
package org.talleto.addon.blob;

import org.springframework.stereotype.Component;
import org.talleto.api.rest.blob.ClosestBlobInfoRequest;
import org.talleto.rest.exception.ForbiddenWebAppException;

@Component
public class BlobInfoAddonDefault implements BlobInfoAddon {

    @Override
    public String getClosestBlobInfo(ClosestBlobInfoRequest request, String auth) {
        throw new ForbiddenWebAppException("Closest blob info is not available without a licence");
    }
}
