// Stand-in for the server core: a request for a dynamic version in a remote repository made a request for the
// latest version its cache holds.
package org.talleto.repo.snapshot;

import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.request.InternalRequestContext;

public class RemoteLatestMavenVersionResolver extends LatestVersionResolver {

    public InternalRequestContext getDynamicVersionContext(Repo repo, InternalRequestContext requestContext) {
        return resolve(repo instanceof RemoteRepo ? ((RemoteRepo) repo).getLocalCacheRepo() : repo, requestContext);
    }
}
