package org.jalrenor.repomd.v2;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;

/**
 * The repositories as a package-format handler works on them, each by its key: stored files, permissions, and a
 * remote repository's upstream.
 */
public interface RepoService {

    boolean exists(String repoKey, String path);

    PermissionHandler permissionHandler();

    Finder finder();

    /**
     * The repository's files, as the handlers of the first API see them, with the given work context.
     */
    <C extends WorkContext> Repo<C> repo(String repoKey, C workContext);

    /**
     * The URL of a remote repository's upstream.
     */
    String remoteRepoUrl(String repoKey);

    /**
     * GET of a URL of the remote repository's upstream, through the remote's HTTP settings; the caller closes it.
     */
    CloseableHttpResponse executeGet(String repoKey, String url) throws java.io.IOException;

    /**
     * The file at the URL of the remote's upstream, kept at the path in the remote's cache (and read from there while
     * the cache holds it); null when the upstream has none.
     */
    InputStream readRemote(String repoKey, String path, String url);

    /**
     * Whether the remote's cache or upstream holds the file: 200 with its Content-Length, or 404.
     */
    Response existsRemote(String repoKey, String path, String url);

    interface PermissionHandler {
        boolean canRead(String repoKey, String path);
    }

    interface Finder {
        /**
         * The files of the name at the depth (number of path elements, the file's own name included) under the
         * folder (null: the whole repository).
         */
        Iterable<Artifact> findArtifacts(String repoKey, String name, int depth, String path);
    }
}
