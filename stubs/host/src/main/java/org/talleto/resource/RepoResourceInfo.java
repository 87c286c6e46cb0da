// Stand-in for the server core: what is known of the file behind a repository resource.
package org.talleto.resource;

import org.talleto.repo.RepoPath;

public interface RepoResourceInfo {

    RepoPath getRepoPath();

    String getName();

    long getSize();

    long getLastModified();

    String getSha1();

    org.talleto.checksum.ChecksumsInfo getChecksumsInfo();
}
