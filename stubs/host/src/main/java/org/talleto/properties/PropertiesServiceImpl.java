// Stand-in for the server core: the properties of stored items, kept by the item store.
package org.talleto.properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.RepositoryServiceImpl;

@Service
public class PropertiesServiceImpl implements PropertiesService {

    @Autowired
    private RepositoryServiceImpl repositoryService;

    @Autowired
    private AuthorizationService authorizationService;

    @Override
    public Properties getProperties(RepoPath repoPath) {
        return repositoryService.getItemStore().getProperties(repoPath);
    }

    @Override
    public boolean setProperties(RepoPath repoPath, Properties properties, boolean withPermissionCheck) {
        if (withPermissionCheck && !authorizationService.canAnnotate(repoPath)) {
            return false;
        }
        repositoryService.getItemStore().setProperties(repoPath, properties);
        return true;
    }
}
