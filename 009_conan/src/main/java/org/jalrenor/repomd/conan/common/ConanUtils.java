/*
 * Shared helpers for the Conan handlers: checks on which revisions a model carries, reference-only
 * revision lists and 404 responses built from model references, the paths of the index and
 * .timestamp files, and writing a timestamp while the work context is switched into system mode.
 */
package org.jalrenor.repomd.conan.common;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConanUtils {

    private static final Logger log = LoggerFactory.getLogger(ConanUtils.class);

    private ConanUtils() {

    }

    /**
     * With requireBoth true, missing means either revision is empty; with false, only both empty
     * counts: rRev r1 with an empty pRev gives true and false respectively.
     */
    public static boolean isCoordinatesMissing(final ConanPackageModel packageModel, final boolean requireBoth) {
        boolean rRevEmpty = StringUtils.isEmpty(packageModel.getRRev());
        boolean pRevEmpty = StringUtils.isEmpty(packageModel.getPRev());
        log.debug("rRev empty: {}, pRev empty: {}", rRevEmpty, pRevEmpty);
        return requireBoth ? rRevEmpty || pRevEmpty : rRevEmpty && pRevEmpty;
    }

    /**
     * Package-private check that name, version, user and channel are non-blank before paths or
     * references are built from them.
     */
    static void assertRecipeBasicArguments(ConanPackageModel packageRevisionsModel) {
        ArgUtils.requireNonBlank(packageRevisionsModel.getPackageName(), "name is required");
        ArgUtils.requireNonBlank(packageRevisionsModel.getVersion(), "version is required");
        ArgUtils.requireNonBlank(packageRevisionsModel.getUser(), "user is required");
        ArgUtils.requireNonBlank(packageRevisionsModel.getChannel(), "channel is required");
    }

    /**
     * Sets only the reference that matches the kind: pkg/1.0@u/stable for a recipe,
     * pkg/1.0@u/stable#r1:id1 for a package; LocalRepoHandlerCommon uses it when no index.json
     * could be read.
     */
    public static ConanRevisionsList createEmptyRevisionsList(ConanPackageModel packageRevisionsModel, boolean isRecipe) {
        ConanRevisionsList revisionList = new ConanRevisionsList();
        if (isRecipe) {
            revisionList.setReference(ConanPaths.getRecipeReference(packageRevisionsModel));
        } else {
            revisionList.setPackageReference(ConanPaths.getPackageReference(packageRevisionsModel));
        }
        return revisionList;
    }

    /**
     * 404 naming the recipe (and package id) that wasn't found.
     */
    public static WebApplicationException createNotFoundException(ConanPackageModel packageModel) {
        // The package id suffix is added only when present, e.g. Not found: pkg/1.0@u/stable:id1.
        String message = "Not found: " + ConanPaths.getRecipeReference(packageModel)
                + (StringUtils.isEmpty(packageModel.getPackageId()) ? "" : ":" + packageModel.getPackageId());
        return new WebApplicationException(message, Response.status(Response.Status.NOT_FOUND).entity(message).build());
    }

    public static Response buildNotFoundResponse() {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    public static String getIndexFilePath(Repo<ConanWorkContext> repo) {
        String contextPath = repo.getWorkContext().getContextPath();
        if (StringUtils.isEmpty(contextPath)) {
            throw new IllegalArgumentException("WorkContext must contain index file folder as contextPath");
        }
        // Trailing slashes are trimmed first so the joined path has a single slash before
        // index.json.
        return PathUtils.trimTrailingSlashes(contextPath) + "/" + "index.json";
    }

    public static String getTimestampFilePath(String revisionRootFolder) {
        if (StringUtils.isEmpty(revisionRootFolder)) {
            throw new IllegalArgumentException("revisionRootFolder is empty");
        }
        // Trimming matters because getRevisionRootFolderByPath returns a folder ending in a slash:
        // u/pkg/1.0/stable/r1/ gives u/pkg/1.0/stable/r1/.timestamp.
        return PathUtils.trimTrailingSlashes(revisionRootFolder) + "/" + ".timestamp";
    }

    public static void writeTimestampAsSystem(Repo<ConanWorkContext> repo, String timestampPath) {
        // The finally block calls unsetSystem even when the write throws, so the flag is not left
        // set after a failed write.
        repo.getWorkContext().setSystem();
        try {
            writeTimestampToRepo(repo, timestampPath);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private static void writeTimestampToRepo(Repo<ConanWorkContext> repo, String timestampPath) {
        // The file content is the current epoch time in milliseconds as decimal text.
        String currentTimeInMillis = String.valueOf(System.currentTimeMillis());
        repo.write(timestampPath, new StringInputStream(currentTimeInMillis));
        log.debug("Successfully written a timestamp at '{}' with value '{}'", timestampPath, currentTimeInMillis);
    }
}
