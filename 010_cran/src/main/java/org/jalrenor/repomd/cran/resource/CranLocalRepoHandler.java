/*
 * Stores uploaded CRAN packages in a repository, using a fresh temporary folder for each upload.
 * Each upload builds a path below .temp that ends in a random UUID and checks write permission on
 * that path with the repository. Only then is the stream passed to repo.upload; a denied check
 * returns a 403 JSON response without reading the stream. Binary uploads first reject a missing
 * distribution or R version with a 400 response.
 */
package org.jalrenor.repomd.cran.resource;

import java.io.InputStream;
import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.cran.CranWorkContext;

public class CranLocalRepoHandler implements CranRepoHandler {
    private final Repo<CranWorkContext> repo;

    public CranLocalRepoHandler(Repo<CranWorkContext> repo) {
        this.repo = repo;
    }

    @Override
    public Response uploadSourceToTempFolder(InputStream inputStream){
        String uploadPath = getSourceDeployPath();
        Response response = verifyWritePermission(uploadPath);
        if(response != null) return response;
        return uploadPackage(uploadPath, inputStream);
    }

    @Override
    public Response uploadBinaryToTempFolder(String distribution, String rVersion, InputStream inputStream){
        // Rejects the request before any path is built if either value is missing or contains a ".." segment.
        if (distribution == null || rVersion == null || hasParentSegment(distribution) || hasParentSegment(rVersion)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"bad request\", \"reason\": \"Invalid distribution or R version\"}")
                    .build();
        }
        String uploadPath = getBinaryDeployPath(distribution, rVersion);
        Response response = verifyWritePermission(uploadPath);
        if(response != null) return response;
        return uploadPackage(uploadPath, inputStream);
    }

    /**
     * Returns null when writing is allowed, so callers go on to the upload only on a null result.
     */
    private Response verifyWritePermission(String uploadPath) {
        boolean writePermissions = repo.canWrite(uploadPath);
        if (!writePermissions) {
            return Response.status(Response.Status.FORBIDDEN)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"forbidden\", \"reason\": \"You don't have deploy permission to this package\"}")
                    .build();
        }
        return null;
    }

    private static boolean hasParentSegment(String value) {
        if (value == null) return false;
        // Splits on both / and \, so "a/../b" and "a\..\b" are both caught; because of the trim, a
        // ".." segment surrounded by spaces also counts.
        for (String segment : value.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) return true;
        }
        return false;
    }

    private String getSourceDeployPath() {
        String uuid = UUID.randomUUID().toString();
        return String.join("/", ".temp", "src", "contrib", uuid);
    }

    /**
     * For example, distribution "macosx" and R version "4.1" give
     * .temp/bin/macosx/contrib/4.1/<uuid>.
     */
    private String getBinaryDeployPath(String distribution, String rVersion) {
        String uuid = UUID.randomUUID().toString();
        return String.join("/", ".temp", "bin", distribution, "contrib", rVersion, uuid);
    }

    private Response uploadPackage(String uploadPath, InputStream in) {
        return repo.upload(new UploadContext(uploadPath).content(in));
    }
}
