// Stand-in for the server core: the Maven indexer (builds .index files of repositories).
package org.talleto.api.repo.index;

import java.util.List;

import org.talleto.api.common.BasicStatusHolder;

public interface MavenIndexerService {

    void runSpecificIndexer(BasicStatusHolder status, List<String> repoKeys, boolean force);
}
