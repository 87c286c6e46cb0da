package org.jalrenor.repomd.nuget.rest.handler;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * The NuGet v2 (OData) operations of one repository.
 */
public interface NuGetRepoHandler {

    Response publish(String path, FormDataMultiPart formDataMultiPart);

    Response search();

    Response searchCount();

    Response download(String id, String version);

    Response delete(String id, String version);

    Response findPackagesById();

    Response findPackagesByIdCount();

    /**
     * @param id The entry key, e.g. "Id='NuGet.Core',Version='2.5.0'"
     */
    Response packageEntry(String id);

    Response packages();

    Response packagesCount();

    Response updates();

    Response updatesCount();
}
