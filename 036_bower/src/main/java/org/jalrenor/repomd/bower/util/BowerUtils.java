// Stand-in for the maker's Bower repository-metadata library: what is a Bower package, and the not-found answers.
package org.jalrenor.repomd.bower.util;

import java.util.Collection;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class BowerUtils {

    private static final String[] PACKAGE_EXTENSIONS = {".tar.gz", ".tgz", ".zip"};

    /**
     * A Bower package is a tar.gz, tgz or zip archive.
     */
    public static boolean isBowerFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        for (String extension : PACKAGE_EXTENSIONS) {
            if (fileName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public static Response constructPkgNotFoundResponse() {
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN_TYPE)
                .entity("Package not found").build();
    }

    /**
     * 404 naming the version asked for and the tags and branches there are.
     */
    public static Response constructVerNotFoundResponse(String version, Collection<String> tags,
            Collection<String> branches) {
        String message = "No tag found that was able to satisfy " + version + "\n"
                + "Available versions: " + String.join(", ", tags) + "\n"
                + "Available branches: " + String.join(", ", branches);
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN_TYPE).entity(message).build();
    }
}
