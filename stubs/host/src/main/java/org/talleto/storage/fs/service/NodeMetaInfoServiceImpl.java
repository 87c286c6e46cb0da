// Stand-in for the server core: the meta info of stored items; a property change is dated by the time its
// properties file was last written (who changed them is not kept).
package org.talleto.storage.fs.service;

import org.springframework.stereotype.Service;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

@Service
public class NodeMetaInfoServiceImpl implements NodeMetaInfoService {

    @Override
    public ItemMetaInfo getNodeMetaInfo(RepoPath repoPath) {
        LocalRepo repo = ContextHelper.get().beanForType(InternalRepositoryService.class)
                .localOrCachedRepositoryByKey(repoPath.getRepoKey());
        java.io.File properties = repo == null ? null : repo.getPropertiesFile(repoPath.getPath());
        if (properties == null || !properties.exists()) {
            return null;
        }
        return new ItemMetaInfo(properties.lastModified(), null);
    }
}
