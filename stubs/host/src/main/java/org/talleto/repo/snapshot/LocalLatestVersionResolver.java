// Stand-in for the server core: a request for a dynamic version ([RELEASE], SNAPSHOT) in a local repository made a
// request for the latest matching version that the repository holds (by its layout and maven-metadata order).
package org.talleto.repo.snapshot;

import org.talleto.repo.Repo;
import org.talleto.request.InternalRequestContext;

public class LocalLatestVersionResolver extends LatestVersionResolver {

    public InternalRequestContext getDynamicVersionContext(Repo repo, InternalRequestContext requestContext) {
        return resolve(repo, requestContext);
    }
}
