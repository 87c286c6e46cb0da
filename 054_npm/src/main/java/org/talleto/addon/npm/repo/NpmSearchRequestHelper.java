/*
 * Serves an npm repository's full index as a lazily streamed JAX-RS response, either whole or
 * filtered to packages modified after a given instant. Both public methods follow the same steps:
 * build a request context aimed at the "-/all" index, look up its info, return a 404 response when
 * it is missing, then open a resource stream handle. The returned StreamingOutput reads that input
 * stream only when the container writes the response body, and closes the stream once writing
 * ends.
 */
package org.talleto.addon.npm.repo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.fs.RepoResource;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResourceReason;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NpmSearchRequestHelper {

    private static final Logger log = LoggerFactory.getLogger(NpmSearchRequestHelper.class);

    public static Response streamSearch(InternalRepositoryService repositoryService, RepoPath repoPath, Repo repo)
            throws IOException, RepoRejectException {

        // The same context object is passed to getInfo and to getResourceStreamHandle, so both
        // calls refer to the same index resource.
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(repoPath);
        RepoResource indexRes = repo.getInfo(downloadRequestContext);
        Response response = getResponseIfNotExist(repo, indexRes);
        if (response != null) {
            return response;
        }
        // The handle is opened now, before the response is built, but its stream is read only
        // later, inside write.
        final ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(downloadRequestContext, repo, indexRes);
        final InputStream stream = handle.getInputStream();

        StreamingOutput streamingOutput = new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                // Copies the index byte for byte with no parsing; the finally block closes the
                // input stream even if the copy throws.
                try {
                    IOUtils.copy(stream, outputStream);
                }finally {
                    IOUtils.closeQuietly(stream);
                }
            }
        };

        return Response.ok(streamingOutput).build();
    }

    /**
     * Returns a ready 404 response whose body names the repository key when the index is not
     * found, or null to tell the caller to go on streaming. The unfound reason's detail, if any,
     * goes only to the debug log and never to the client.
     */
    private static Response getResponseIfNotExist(Repo repo, RepoResource indexRes) {
        if (!indexRes.isFound()) {
            String message = new StringBuilder("Cannot find the npm repository index at '").append(repo.getKey()).append("'").toString();

            if ((indexRes instanceof UnfoundRepoResourceReason) && (((UnfoundRepoResourceReason) indexRes).getDetail() != null)) {
                log.debug(message + " - " + ((UnfoundRepoResourceReason) indexRes).getDetail());
            }
            return Response.status(404).entity(message).build();
        }
        return null;
    }

    private static DownloadRequestContext getDownloadRequestContext(RepoPath repoPath) {
        InternalArtifactoryRequest internalArtifactoryRequest = new InternalArtifactoryRequest(repoPath);
        // Sets "-/all" as the request's alternative remote download URL; both search methods share
        // this context setup.
        internalArtifactoryRequest.setAlternativeRemoteDownloadUrl("-/all");
        return new DownloadRequestContext(internalArtifactoryRequest);
    }


    /**
     * startKey is an instant in epoch milliseconds, and only packages whose "modified" time is
     * strictly after it are written. For example, startKey 0 keeps every package with a parseable
     * modified time after the epoch.
     */
    public static Response streamPartialSearch(InternalRepositoryService repositoryService, RepoPath repoPath, Repo repo, long startKey)
            throws IOException, RepoRejectException {

        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(repoPath);
        RepoResource indexRes = repo.getInfo(downloadRequestContext);
        Response response = getResponseIfNotExist(repo, indexRes);
        if (response != null) {
            return response;
        }
        final ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(downloadRequestContext, repo, indexRes);
        final InputStream stream = handle.getInputStream();

        StreamingOutput streamingOutput = new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                try {
                // The output is written token by token as a new JSON object, binding one package
                // at a time rather than reading the whole index into a tree.
                JsonGenerator jsonGenerator = JacksonFactory.createJsonGenerator(outputStream, false);
                JsonParser jp = JacksonFactory.createJsonParser(stream);
                jsonGenerator.writeStartObject();
                while(jp.nextToken() != JsonToken.END_OBJECT){
                    String name = jp.getCurrentName();
                    jp.nextToken();
                    // Blank names and the "_updated" entry, matched ignoring case, are skipped;
                    // every other entry is bound to NpmPackageMetadata.
                    if(StringUtils.isNotBlank(name) && !StringUtils.equalsIgnoreCase("_updated", name)){
                        NpmPackageMetadata npmPackageMetadata = jp.readValueAs(NpmPackageMetadata.class);
                        String modified = npmPackageMetadata.time.getMap().get("modified");
                        // Packages without a "modified" time are dropped from the result rather
                        // than passed through.
                        if(StringUtils.isNotBlank(modified)) {
                            DateTime modifiedDate = new DateTime(DateTime.parse(modified));
                            if (modifiedDate.isAfter(startKey)) {
                                // The field is named from the package's own name property, not
                                // from the key it had in the source index.
                                jsonGenerator.writeFieldName(npmPackageMetadata.name);
                                jsonGenerator.writeObject(npmPackageMetadata);
                            }
                        }
                    }
                }
                // Closing the generator writes out the end of the object; the finally block then
                // closes only the input stream.
                jsonGenerator.writeEndObject();
                jsonGenerator.close();
                }finally {
                    IOUtils.closeQuietly(stream);
                }
            }
        };

        return Response.ok(streamingOutput).build();
    }
}
