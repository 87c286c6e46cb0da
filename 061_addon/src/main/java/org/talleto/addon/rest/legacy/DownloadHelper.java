/*
 * Serves a repository path for a legacy download endpoint by building an internal request with
 * redirects disabled, choosing a response object by content mode, letting the DownloadService bean
 * process it, and turning the outcome into a JAX-RS Response. With no content mode the servlet
 * response is wrapped directly, and the caller gets a plain 200 with octet-stream type. With
 * "none" or "progress", a text writer on the same servlet response receives a completion summary,
 * and the status comes from the response object. Two nested subclasses supply the text each mode
 * writes when the stream ends.
 */
package org.talleto.addon.rest.legacy;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talleto.addon.rest.NoneArtifactoryResponse;
import org.talleto.addon.rest.ProgressArtifactoryResponse;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.rest.resource.artifact.legacy.DownloadResource;
import org.talleto.webapp.servlet.HttpArtifactoryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Helper to handle legacy download.
 */
public class DownloadHelper {
    private static final Logger log = LoggerFactory.getLogger(DownloadHelper.class);

    /**
     * Servlet response given by the caller; every call on this helper writes to it, and the text
     * modes take its writer.
     */
    private final HttpServletResponse httpResponse;

    public DownloadHelper(HttpServletResponse response) {
        this.httpResponse = response;
    }

    /**
     * A null content means a raw stream download; mark is used only in progress mode and ignored
     * otherwise.
     */
    public Response downloadArtifact(String path, DownloadResource.Content content, int mark) throws Exception {
        ArtifactoryResponse response;
        String ct;

        RepoPath repoPath = InternalRepoPathFactory.create(path);
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);

        if (content == null) {
            response = new HttpArtifactoryResponse(httpResponse);
            ct = MediaType.APPLICATION_OCTET_STREAM;
        } else {
            ct = MediaType.TEXT_PLAIN;
            Writer writer = httpResponse.getWriter();
            switch (content) {
                case none:
                    response = new ArtifactNone(writer);
                    break;
                case progress:
                    response = new ArtifactProgress(writer, mark);
                    break;
                default:
                    // Reached only if the content enum holds constants other than none and
                    // progress.
                    throw new IllegalArgumentException("Unknown content type: " + content);
            }
        }

        DownloadService downloadService = ContextHelper.get().beanForType(DownloadService.class);
        log.debug("Downloading path '{}' with content policy '{}'...", repoPath.getId(), content);
        downloadService.process(req, response);

        // In the raw case the status is not read back from the wrapper, so the result is 200
        // whatever the download did.
        if (response instanceof HttpArtifactoryResponse) {
            return Response.ok().type(ct).build();
        } else {
            return Response.status(response.getStatus()).type(ct).build();
        }
    }

    private static class ArtifactProgress extends ProgressArtifactoryResponse {

        public ArtifactProgress(Writer writer, int mark) {
            super(writer, mark);
        }

        @Override
        protected void onStreamCompleted(long count) throws IOException {
            // Separates the summary from earlier progress output, e.g. count 2048 of length 4096
            // gives "Completed: 2048/4096 bytes.", then flushes so the client sees it at once.
            writer.write("\n\n");
            writer.write("Completed: " + count + "/" + getContentLength() + " bytes.");
            writer.write("\n");
            writer.flush();
            log.debug("Finished tracking the progress of transferring {} bytes.", count);
        }
    }

    private static class ArtifactNone extends NoneArtifactoryResponse {

        public ArtifactNone(Writer writer) {
            super(writer);
        }

        @Override
        protected void onStreamCompleted() throws IOException {
            // Unlike progress mode, this writes only the total length and does not flush here.
            writer.write("Completed: " + getContentLength() + " bytes.");
            writer.write("\n");
        }
    }
}
