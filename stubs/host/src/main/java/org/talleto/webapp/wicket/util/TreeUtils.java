// Stand-in for the server core's web UI: links into the repositories' tree.
package org.talleto.webapp.wicket.util;

import org.talleto.descriptor.repo.RepoDescriptor;

public abstract class TreeUtils {

    /**
     * The URL of the item in the repository (the stand-in core has no tree browser page): "/<repo key>/<path>".
     */
    public static String getRepoPathUrl(RepoDescriptor repo, String path) {
        return "/" + repo.getKey() + "/" + path;
    }
}
