/*
 * Serves a NuGet package download. It turns the caller's HTTP request into an internal request for
 * the given repository path, copying the caller's headers and method and setting the given url as
 * the alternative remote download URL. The request then runs through the download service, which
 * writes into a Jersey response.
 */
package org.talleto.addon.nuget.common;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.repo.RepoPath;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download a local or proxied nuget package.
 */
public class NuGetPackageDownloader {
    private static final Logger log = LoggerFactory.getLogger(NuGetPackageDownloader.class);

    /**
     * May be null; the internal request then carries no copied headers and keeps its default
     * method.
     */
    private final HttpServletRequest httpRequest;
    private final DownloadService downloadService;


    public NuGetPackageDownloader(HttpServletRequest httpRequest, DownloadService downloadService) {
        this.httpRequest = httpRequest;
        this.downloadService = downloadService;
    }

    public Response download(RepoPath repoPath, String url) {
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(repoPath);
        if(httpRequest != null) {
            Enumeration<String> headerNames = httpRequest.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                // The servlet getHeader returns only the first value of a repeated header, so each
                // header name is copied with a single value.
                req.setHeader(name, httpRequest.getHeader(name));
            }
            // The caller's method is kept, so a HEAD request stays HEAD in the internal request.
            req.setRequestMethod(httpRequest.getMethod());
        }
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        req.setAlternativeRemoteDownloadUrl(url);
        try {
            downloadService.process(req, res);
            return res.build();
        } catch (IOException e) {
            String message = "Could not download NuGet package at '" + repoPath + "': " + e.getMessage();
            log.error(message);
            log.debug(message, e);
            // An I/O failure becomes a 404 with the message as the body. The stack trace is logged
            // only at debug level.
            return Response.status(404).entity(message).build();
        }
    }
}
