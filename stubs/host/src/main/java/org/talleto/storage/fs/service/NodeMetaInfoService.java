// Stand-in for the server core: the meta info of stored items (when their properties changed).
package org.talleto.storage.fs.service;

import org.talleto.repo.RepoPath;

public interface NodeMetaInfoService {

    /**
     * The item's meta info, or null when its properties never changed.
     */
    ItemMetaInfo getNodeMetaInfo(RepoPath repoPath);
}
