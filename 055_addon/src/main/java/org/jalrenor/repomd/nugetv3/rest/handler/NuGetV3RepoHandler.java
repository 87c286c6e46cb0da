/*
 * Declares the operations that a repository kind answers for the v3 routes; each one takes the
 * repository and returns a finished HTTP response.
 */
package org.jalrenor.repomd.nugetv3.rest.handler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nugetv3.NuGetV3WorkContext;

/**
 * The NuGet v3 operations of one repository.
 */
public interface NuGetV3RepoHandler {

    Response feed(Repo<NuGetV3WorkContext> repo);

    /**
     * registrationPath is the captured segment, "registration" or "registration-semver2", and
     * isSemVer2Endpoint is true for the latter.
     */
    Response registration(Repo<NuGetV3WorkContext> repo, String packageId, String registrationPath,
            boolean isSemVer2Endpoint);

    Response registrationPage(Repo<NuGetV3WorkContext> repo, String packageId, String registrationPath,
            String lower, String upper, boolean isSemVer2Endpoint);

    Response registrationSpecificPackageVersion(Repo<NuGetV3WorkContext> repo, String packageId,
            String registrationPath, String version, boolean isSemVer2Endpoint);

    Response download(Repo<NuGetV3WorkContext> repo, String packageId, String registrationPath, String version,
            boolean isSemVer2Endpoint, HttpServletRequest request, HttpHeaders headers);

    /**
     * skip and take page the result, and semVerLevel is null when the client sent none.
     */
    Response search(Repo<NuGetV3WorkContext> repo, String q, int skip, int take, boolean preRelease,
            String semVerLevel);
}
