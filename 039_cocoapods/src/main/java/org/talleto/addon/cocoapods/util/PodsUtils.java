/*
 * Static helpers for the CocoaPods addon: telling pod tarballs apart from specs metadata by path,
 * building the base URL of the pods API, making 404 responses, and finding a git reference by
 * version. Lombok generates a private no-argument constructor, so the class cannot be
 * instantiated.
 */
package org.talleto.addon.cocoapods.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.cocoapods.rest.resource.CocoaPodsResourceConstants;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.request.RepoRequests;
import org.talleto.request.RequestThreadLocal;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PodsUtils {
    public static final String SPECS_TARBALL_PATH = ".specs/master.tar.gz";
    public static final String SPECS_TARBALL_PATH_UNMODIFIED = ".specs/unmodified-master.tar.gz";
    public static final String SPECS_REFS_PATH = ".specs/gitrefs";

    /**
     * A path ending in .tar.gz or .tgz counts as a pod unless it contains either specs index
     * tarball path. For example, 'foo/1.0/foo.tar.gz' is a pod but 'x/.specs/master.tar.gz' is
     * not.
     */
    public static boolean isPodFile(String filePath) {
        return (filePath.endsWith(".tar.gz") || filePath.endsWith(".tgz")) &&
                !filePath.contains(".specs/master.tar.gz") &&
                !filePath.contains(".specs/unmodified-master.tar.gz");
    }

    /**
     * Resolution order: the given request's servlet context URL, then the thread's request base
     * URL, then the configured URL base. Whichever is used gets a trailing slash and 'api/pods'
     * appended, so base 'B' becomes 'B/api/pods'. When none of them is set, the bare servlet
     * context URL is returned without the API path.
     */
    public static String getBaseUrl(@Nullable HttpServletRequest request) {
        if (request != null) {
            return new StringBuilder().append(PathUtils.addTrailingSlash(
                    HttpUtils.getServletContextUrl(request)))
                    .append("api/").append(CocoaPodsResourceConstants.PATH_ROOT)
                    .toString();
        } else {
            //Try to find the base from the request
            String requestBaseUrl = RequestThreadLocal.getBaseUrl();
            // Blank covers null, empty and whitespace-only values, so any of these falls through
            // to the configured URL base.
            if (StringUtils.isBlank(requestBaseUrl)) {
                //Then try and determine if we have a custom base URL setting
                CentralConfigDescriptor centralConfigDescriptor = ContextHelper.get().getCentralConfig().getDescriptor();
                String urlBase = centralConfigDescriptor.getUrlBase();
                if (StringUtils.isNotBlank(urlBase)) {
                    requestBaseUrl = urlBase;
                }
            }

            if (StringUtils.isNotBlank(requestBaseUrl)) {
                //Add the pods API path with a trailing slash before it
                return new StringBuilder().append(PathUtils.addTrailingSlash(requestBaseUrl)).append("api/")
                        .append(CocoaPodsResourceConstants.PATH_ROOT)
                        .toString();
            } else {
                //Fall back to the servlet context URL
                return RepoRequests.getServletContextUrl();
            }
        }
    }

    /**
     * Both overloads take String arguments and differ only in count: two for a name and version,
     * three for git coordinates.
     */
    public static Response constructPkgNotFoundResponse(String name, String version) {
        return Response.status(404).entity("Pod '" + name + "':'" + version + "' not found.").build();
    }

    public static Response constructPkgNotFoundResponse(String gitOrg, String gitRepo, String tag) {
        return Response.status(404).entity("Pod under'" + gitOrg + "/" + gitRepo + "':'" + tag + "' not found.").build();
    }

    /**
     * Returns a Git reference if it exists
     */
    public static GitRef findRef(GitRefs refs, String version) {
        // Tags match on name or commit id, ignoring case. Branches are searched only when no tag
        // matches, and only by name. findAny on a parallel stream may return any one of several
        // matches, so duplicate names give no fixed pick.
        GitRef ref = refs.tags.parallelStream().filter(tag -> tag.name.equalsIgnoreCase(version) || tag.commitId.equalsIgnoreCase(version)).findAny().orElse(null);
        if (ref == null) {
            ref = refs.branches.parallelStream().filter(branch -> branch.name.equalsIgnoreCase(version)).findAny().orElse(null);
        }
        // Null when neither list matches.
        return ref;
    }

    /**
     * Unlike isPodFile, this tests only the end of the path, and it also counts the git refs file
     * as metadata.
     */
    public static boolean isMetaData(@Nonnull String path) {
        return  path.endsWith(SPECS_TARBALL_PATH) ||
                path.endsWith(SPECS_TARBALL_PATH_UNMODIFIED) ||
                path.endsWith(SPECS_REFS_PATH);
    }
}
