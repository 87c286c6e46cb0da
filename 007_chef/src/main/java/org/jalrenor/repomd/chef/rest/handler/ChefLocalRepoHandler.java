/*
 * Implements the Chef handler operations against a repository's work context. Reads go through the
 * repository's ChefCookbooksProvider and yield 200 with the model entity, 404 when the provider
 * returns null, or a ChefUtils error response. Downloads answer with a 301 redirect to the stored
 * archive. Uploads save the body to a temp file, read the version from the archive metadata, and
 * upload it under name/version/name-version.tgz with a chef.category attribute before deleting the
 * temp file. Deletes check the arguments and that the file exists before removing the stored
 * archive.
 */
package org.jalrenor.repomd.chef.rest.handler;

import com.google.common.base.Joiner;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.chef.ChefCookbooksProvider;
import org.jalrenor.repomd.chef.ChefMetadataExtractor;
import org.jalrenor.repomd.chef.ChefWorkContext;
import org.jalrenor.repomd.chef.model.ChefUniverse;
import org.jalrenor.repomd.chef.model.CookbookDetails;
import org.jalrenor.repomd.chef.model.CookbookList;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.chef.model.CookbookMetadata;
import org.jalrenor.repomd.chef.model.CookbookVersion;
import org.jalrenor.repomd.chef.model.InvalidDataException;
import org.jalrenor.repomd.chef.rest.ChefRequestContext;
import org.jalrenor.repomd.chef.util.ChefUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChefLocalRepoHandler implements ChefRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(ChefLocalRepoHandler.class);


    /**
     * Validation runs before the query, so invalid criteria return an error carrying the
     * InvalidDataException's own code; any other exception gets the generic error response.
     */
    @Override
    public Response getCookbooks(Repo<ChefWorkContext> repo, @Nonnull CookbookListCriteria criteria) {
        ChefCookbooksProvider chefCookbooksProvider = repo.getWorkContext().getCookbooksProvider();
        Response response;
        try {
            criteria.validate();
            CookbookList allCookbooks = chefCookbooksProvider.getAllCookbooks(criteria);
            response = Response.ok().entity(allCookbooks).build();
        } catch (InvalidDataException ide) {
            response = ChefUtils.buildErrorResponse(ide.getErrorCode(), ide);
        } catch (Exception e) {
            response = ChefUtils.buildErrorResponse(e);
        }
        return response;
    }

    @Override
    public Response getCookbook(Repo<ChefWorkContext> repo, String cookbookName) {
        ChefCookbooksProvider chefCookbooksProvider = repo.getWorkContext().getCookbooksProvider();
        try {
            CookbookDetails cookbook = chefCookbooksProvider.getCookbook(cookbookName);
            // The provider signals an unknown cookbook with null, which becomes a 404 naming the
            // repository id.
            if (cookbook == null) {
                return ChefUtils.buildNotFoundResponse(cookbookName + " not found in " + repo.getId());
            }
            return Response.ok().entity(cookbook).build();
        } catch (Exception e) {
            return ChefUtils.buildErrorResponse(e);
        }
    }

    @Override
    public Response getCookbookVersion(Repo<ChefWorkContext> repo, String cookbookName, String cookbookVersion) {
        ChefCookbooksProvider chefCookbooksProvider = repo.getWorkContext().getCookbooksProvider();
        CookbookVersion version;
        try {
            // The literal "latest" switches to the provider's latest-version lookup instead of an
            // exact match.
            if ("latest".equals(cookbookVersion)) {
                version = chefCookbooksProvider.getLatestCookbookVersion(cookbookName);
            } else {
                version = chefCookbooksProvider.getCookbookVersion(cookbookName, cookbookVersion);
            }
        } catch (Exception e) {
            return ChefUtils.buildErrorResponse(e);
        }
        Response response;
        // Not-found is checked after the try, so provider exceptions and a missing version produce
        // different responses.
        if (version == null) {
            response = ChefUtils.buildNotFoundResponse(cookbookName + " : " + cookbookVersion + " not found in " + repo.getId());
        } else {
            response = Response.ok().entity(version).build();
        }
        return response;
    }

    @Override
    public Response getUniverse(Repo<ChefWorkContext> repo) {
        ChefCookbooksProvider chefCookbooksProvider = repo.getWorkContext().getCookbooksProvider();
        Response response;
        try {
            // The whole universe from the provider becomes the entity; any exception becomes the
            // generic error response.
            ChefUniverse universe = chefCookbooksProvider.getUniverse();
            response = Response.ok().entity(universe).build();
        } catch (Exception e) {
            response = ChefUtils.buildErrorResponse(e);
        }
        return response;
    }

    @Override
    public Response searchCookbooks(Repo<ChefWorkContext> repo, String term, CookbookListCriteria criteria) {
        ChefCookbooksProvider chefCookbooksProvider = repo.getWorkContext().getCookbooksProvider();
        Response response;
        try {
            // Same validation and error mapping as the listing; the term is handed to the provider
            // as is.
            criteria.validate();
            CookbookList cookbookList = chefCookbooksProvider.searchCookbooks(term, criteria);
            response = Response.ok().entity(cookbookList).build();
        } catch (InvalidDataException ide) {
            response = ChefUtils.buildErrorResponse(ide.getErrorCode(), ide);
        } catch (Exception e) {
            response = ChefUtils.buildErrorResponse(e);
        }
        return response;
    }

    @Override
    public Response downloadCookbookVersion(Repo<ChefWorkContext> repo, ChefRequestContext context, String cookbookName,
                                            String cookbookVersion) {
        String internalPath = repo.getWorkContext().getCookbooksProvider()
                .getCookbookVersionInternalPath(cookbookName, cookbookVersion);
        Response response;
        if (internalPath != null) {
            // The base URL goes through PathUtils.trimTrailingSlashes and is then joined with the
            // repository id and internal path by single slashes, e.g. "b", "r" and "p/q.tgz" give
            // "b/r/p/q.tgz".
            String baseUrl = PathUtils.trimTrailingSlashes(context.getBaseUrl());
            String location = Joiner.on("/").join(baseUrl, repo.getId(), internalPath); //final resource path
            // A 301 with a Location header sends the client to the stored archive instead of
            // streaming it here.
            response = Response.status(Response.Status.MOVED_PERMANENTLY).location(URI.create(location)).build();
        } else {
            response = ChefUtils.buildNotFoundResponse(cookbookName + " : " + cookbookVersion + " not found in " +
                    repo.getId());
        }
        return response;
    }

    @Override
    public Response deleteCookbookVersion(Repo<ChefWorkContext> repo, String cookbookName, String cookbookVersion) {
        // Checks run in order: blank name or version gives 400, then a blank internal path or a
        // file the repository does not report as existing gives 404, and only then is the delete
        // attempted.
        if (StringUtils.isBlank(cookbookName)) {
            return ChefUtils.buildErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(), "BAD_REQUEST",
                    "Cookbook name is required");
        }
        if (StringUtils.isBlank(cookbookVersion)) {
            return ChefUtils.buildErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(), "BAD_REQUEST",
                    "Cookbook version is required");
        }

        ChefCookbooksProvider cookbooksProvider = repo.getWorkContext().getCookbooksProvider();
        String filePath = cookbooksProvider.getCookbookVersionInternalPath(cookbookName, cookbookVersion);
        if (StringUtils.isBlank(filePath) || !repo.exists(filePath)) {
            return ChefUtils.buildErrorResponse(Response.Status.NOT_FOUND.getStatusCode(), "NOT_FOUND",
                    "Resource does not exist.");
        }

        Response response;
        try {
            // A false result from the repository becomes 403. An exception is logged, with the
            // message at warn and the stack at debug, and answered with status 400.
            boolean delete = repo.delete(filePath);
            if (delete) {
                response = Response.ok().build();
            } else {
                response = ChefUtils.buildErrorResponse(Response.Status.FORBIDDEN.getStatusCode(), "FORBIDDEN",
                        "Failed to delete");
            }
        } catch (Exception ex) {
            log.warn("Failed to deploy file. {}", ex.getMessage());
            log.debug("Failed to deploy file. ", ex);
            response = ChefUtils.buildErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(), "FORBIDDEN",
                    "Failed to deploy file, see logs for further details");
        }
        return response;
    }

    @Override
    public Response deployCookbook(Repo<ChefWorkContext> repo, String cookbookFileName, String category,
                                   InputStream in) {
        // A trailing ".tgz" is removed to get the cookbook name, e.g. "mybook.tgz" gives "mybook";
        // a name without it is used as is.
        String cookbookName = StringUtils.removeEnd(cookbookFileName, ".tgz");
        File tempFile = saveStreamToTemp(in, repo.getWorkContext().getTempDirectory(), cookbookName);
        // A null temp file means the body could not be saved; that step has already logged the
        // cause and removed any partial copy.
        if (tempFile == null) {
            return ChefUtils.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "IO_ERROR",
                    "Failed to deploy cookbook" + " " + cookbookName + ". " + "Check the log for more details");
        }

        String cookbookVersion = getCookbookVersion(cookbookName, tempFile);
        // A blank or missing version means no usable metadata was read, so the temp file is
        // deleted here because deployToRepo, which otherwise removes it, is not reached.
        if (StringUtils.isBlank(cookbookVersion)) {
            String msg = "Failed to extract metadata from cookbook " + cookbookName + ", no metadata file found in" +
                    " archive";
            log.warn(msg);
            FileUtils.deleteQuietly(tempFile);
            return ChefUtils.buildErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(), "INVALID_CONTENT", msg);
        }

        // From here deployToRepo owns the temp file and deletes it whatever the outcome.
        return deployToRepo(repo, cookbookName, cookbookVersion, category, tempFile);
    }

    /**
     * Writes the stream to "<cookbookName>-<currentMillis>.tgz" inside the temp directory and
     * returns that file, or null on any IOException. The stream is always closed in the finally
     * block.
     */
    private File saveStreamToTemp(InputStream in, Path tempDir, String cookbookName) {
        File tempFile = null;
        try {
            File target = new File(tempDir.toFile(), cookbookName + "-" + System.currentTimeMillis() + ".tgz");
            Path baseDir = tempDir.toAbsolutePath().normalize();
            Path targetPath = target.toPath().toAbsolutePath().normalize();
            // Both paths are made absolute and normalized, so a name such as "../x" resolves
            // outside the temp directory and is rejected; a result equal to the directory itself
            // is rejected too.
            if (!targetPath.startsWith(baseDir) || targetPath.equals(baseDir)) {
                throw new IOException("Invalid cookbook name: " + cookbookName);
            }
            tempFile = target;
            // Files.copy without options fails if the target already exists, which also ends in a
            // null return.
            Files.copy(in, tempFile.toPath());
        } catch (IOException ioe) {
            log.error("Failed to save cookbook binary for {} due to: {} --> {}", ioe.getClass().getSimpleName(),
                    ioe.getMessage(), cookbookName);
            log.debug("", ioe);
            // signal the failure to the caller and drop any partial copy
            FileUtils.deleteQuietly(tempFile);
            tempFile = null;
        } finally {
            IOUtils.closeQuietly(in);
        }
        return tempFile;
    }

    /**
     * Returns the version from the archive's metadata, or null when reading the archive throws an
     * IOException; the caller treats null like a blank version.
     */
    private String getCookbookVersion(String cookbookName, File cookbookFile) {
        String cookbookVersion = null;
        ChefMetadataExtractor extractor = new ChefMetadataExtractor();
        try (InputStream fileIn = new FileInputStream(cookbookFile)) {
            CookbookMetadata meta = extractor.getMetadataFromArchive(fileIn);
            cookbookVersion = meta.getVersion();
        } catch (IOException ioe) {
            log.warn("Failed to extract metadata from cookbook {}: {}", cookbookName, ioe.getMessage());
            log.debug("", ioe);
        }
        return cookbookVersion;
    }

    private Response deployToRepo(Repo<ChefWorkContext> repo, String name, String version, String category,
                                  File cookbookFile) {
        Response response;
        // The category becomes the "chef.category" attribute of the uploaded file.
        SetMultimap<String, String> categoryAttr = LinkedHashMultimap.create();
        categoryAttr.put("chef.category", category);
        // The try-with-resources closes the input stream before the finally block deletes the temp
        // file.
        try (InputStream in = new FileInputStream(cookbookFile)) {
            String cookbookPath = deploymentPath(name, version);
            UploadContext uploadContext = new UploadContext().path(cookbookPath).attributes(categoryAttr).content(in);
            // The upload happens only if the repository allows writing to the target path;
            // otherwise the answer is 403 and nothing is uploaded.
            if (repo.canWrite(cookbookPath)) {
                response = repo.upload(uploadContext);
                response = buildClientResponse(response);
            } else {
                log.debug("Forbidden path '{}:{}' in uploadFilesToPath", repo.getId(), cookbookPath);
                response = ChefUtils.buildErrorResponse(Response.Status.FORBIDDEN.getStatusCode(), "FORBIDDEN", "Forbidden");
            }
        } catch (Exception e) {
            response = ChefUtils.buildErrorResponse(e);
        } finally {
            // The temp file is removed on success, refusal and exception alike; a failed delete is
            // only logged.
            if (!FileUtils.deleteQuietly(cookbookFile)) {
                log.warn("Failed to delete temp file {}", cookbookFile.getAbsolutePath());
            }
        }
        return response;
    }

    /**
     * For name "mybook" and version "1.2.0" this gives "mybook/1.2.0/mybook-1.2.0.tgz".
     */
    private String deploymentPath(String name, String version) {
        return name + "/" + version + "/" + name + "-" + version + ".tgz";
    }


    /**
     * A 201 from the repository is replaced by a bare 201. Any other status is passed through as
     * an error, e.g. a 409 stays 409, and a null response becomes 400.
     */
    private Response buildClientResponse(Response response) {
        if (isValidResponse(response)) {
            response = Response.status(Response.Status.CREATED).build();
        } else {
            int status = (response != null) ? response.getStatus() : Response.Status.BAD_REQUEST.getStatusCode();
            response = ChefUtils.buildErrorResponse(status, "", "Unable to deploy cookbook");
        }
        return response;
    }

    /**
     * Only status 201 counts as success; even a 200 from the repository is treated as a failed
     * deploy.
     */
    private boolean isValidResponse(Response response) {
        return response != null && response.getStatus() == Response.Status.CREATED.getStatusCode();
    }
}
