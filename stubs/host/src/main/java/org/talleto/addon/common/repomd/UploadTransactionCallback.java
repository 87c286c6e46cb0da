// Stand-in for the server core: an upload that a package-format repository runs inside the core's transaction.
package org.talleto.addon.common.repomd;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.UploadContext;

public interface UploadTransactionCallback {

    Response uploadInTransaction(UploadContext context);
}
