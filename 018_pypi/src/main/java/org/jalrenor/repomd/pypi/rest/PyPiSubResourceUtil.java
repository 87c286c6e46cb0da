/*
 * Static helpers for PypiSubResource. They copy recognised multipart fields into a PypiFormRequest
 * builder and send a built request to the handler's register or upload method according to its
 * action. They also answer with a 302 redirect that adds a trailing slash to the request path. The
 * private constructor blocks instantiation, so every member is called statically from within this
 * package.
 */
package org.jalrenor.repomd.pypi.rest;

import java.io.InputStream;
import java.net.URI;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.rest.handler.PypiRepoHandler;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PyPiSubResourceUtil {
    private static final Logger log = LoggerFactory.getLogger(PyPiSubResourceUtil.class);

    private PyPiSubResourceUtil() {
    }

    /**
     * Dispatches on the part's control name. Each known name sets one builder property from the
     * part's string value; the builder is changed in place.
     */
    static void addFormField(FormDataBodyPart field, PypiFormRequest.PypiFormRequestBuilder builder){
        switch(field.getName()){
            case("comment"): builder.comment(field.getValue()); break;
            case ("filetype"): builder.fileType(field.getValue()); break;
            case("protocol_version"): builder.protocolVersion(field.getValue()); break;
            // The content part is read as a stream rather than a string, and the file name comes
            // from its Content-Disposition header, so one part fills two builder properties.
            case("content"): builder.content(field.getValueAs(InputStream.class)); builder.filename(field.getContentDisposition().getFileName());break;
            case(":action"): builder.action(field.getValue()); break;
            case("md5_digest"): builder.md5Digest(field.getValue()); break;
            // Parts with other names leave the builder unchanged. The caller routes metadata
            // fields elsewhere before reaching this switch.
            default: break;
        }
    }

    /**
     * Processes a form request for uploading or registering. Delegates to PypiRepoHandler where possible.
     */
    static Response handlePypiFormRequest(PypiFormRequest pypiFormRequest, PypiRepoHandler handler,
                                          PypiRequestContext context, Repo repo){
        log.debug("Handling post request: {}", pypiFormRequest);
        // A null action makes this switch throw NullPointerException, because Java switches on
        // enums reject null.
        switch (pypiFormRequest.getAction()){
            // SubmitForm and Submit share one path: both register without file content.
            case SubmitForm:
            case Submit:
                log.debug("Handling a submit with no file content");
                return handler.register(repo, pypiFormRequest, context);
            case Upload:
                log.debug("Handling file_upload action");
                return handler.upload(repo, pypiFormRequest, context);
            default:
                // Any other action value gets a 400 whose body echoes the action.
                return Response.status(Response.Status.BAD_REQUEST).entity("unknown action '" + pypiFormRequest.getAction() + "'").build();
        }
    }

    static Response sendRedirectWithTrailingSlash(String pathInfo, PypiRequestContext context) {
        // An empty or missing override header selects the fixed local prefix; any non-empty value
        // replaces that prefix.
        String headerValue = context.httpRequest.getHeader("X-Artifactory-Override-Base-Url");
        if(StringUtils.isEmpty(headerValue)){
            // With no header and pathInfo "/r/simple", the location is the local prefix +
            // "/api/r/simple", passed through PathUtils.addTrailingSlash.
            return Response.status(HttpServletResponse.SC_FOUND).location(URI.create("/artifactory/api"
                    + PathUtils.addTrailingSlash(pathInfo))).build();
        }else{
            // With header value B, the whole string B + "/api" + pathInfo goes through
            // addTrailingSlash, so the slash handling applies after the base is prepended.
            return Response.status(HttpServletResponse.SC_FOUND).location(URI.create(PathUtils.addTrailingSlash(
                    headerValue + "/api" + pathInfo))).build();
        }

    }
}
