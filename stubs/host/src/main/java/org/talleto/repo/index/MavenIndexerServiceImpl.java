// Stand-in for the server core: the Maven indexer; the stand-in builds no index: it accepts the repositories that
// exist and answers an error (404) for the others.
package org.talleto.repo.index;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.repo.index.MavenIndexerService;
import org.talleto.repo.service.InternalRepositoryService;

@Service
public class MavenIndexerServiceImpl implements MavenIndexerService {

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public void runSpecificIndexer(BasicStatusHolder status, List<String> repoKeys, boolean force) {
        for (String repoKey : repoKeys) {
            if (repositoryService.repositoryByKey(repoKey) == null) {
                status.error("Repository '" + repoKey + "' does not exist", 404);
            }
        }
    }
}
