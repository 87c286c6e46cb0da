// Stand-in for the server core: an incoming request as the core hands it to the remote-repository interceptors.
package org.talleto.request;

import org.talleto.repo.RepoPath;

public interface Request {

    RepoPath getRepoPath();

    String getHeader(String name);

    String getParameter(String name);
}
