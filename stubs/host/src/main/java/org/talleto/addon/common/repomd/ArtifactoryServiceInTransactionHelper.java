// Stand-in for the server core: runs a package-format repository's upload in a transaction (the stand-in storage
// has none, so the upload runs as it is).
package org.talleto.addon.common.repomd;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.UploadContext;
import org.springframework.stereotype.Component;

@Component
public class ArtifactoryServiceInTransactionHelper {

    public Response uploadInTransaction(UploadTransactionCallback callback, UploadContext context) {
        return callback.uploadInTransaction(context);
    }
}
