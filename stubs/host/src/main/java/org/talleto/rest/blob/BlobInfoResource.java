// Stand-in for the server core: POST /api/blob/info/closest (a signed-in user): the blob info of the closest stored
// version of a component, 204 when a file with the request's checksum is stored already.
package org.talleto.rest.blob;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.blob.BlobInfoAddon;
import org.talleto.api.rest.blob.ClosestBlobInfoRequest;
import org.talleto.api.security.AuthorizationService;
import org.talleto.rest.exception.ForbiddenWebAppException;

@Component
@Path("blob/info")
public class BlobInfoResource {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private AuthorizationService authorizationService;

    @POST
    @Path("closest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response closest(ClosestBlobInfoRequest request, @HeaderParam(HttpHeaders.AUTHORIZATION) String auth) {
        if (!authorizationService.isAuthenticated() || authorizationService.isAnonymous()) {
            throw new ForbiddenWebAppException("Blob info is for signed-in users only");
        }
        String blobInfo = addonsManager.addonByType(BlobInfoAddon.class).getClosestBlobInfo(request, auth);
        return blobInfo == null ? Response.noContent().build() : Response.ok(blobInfo).build();
    }
}
