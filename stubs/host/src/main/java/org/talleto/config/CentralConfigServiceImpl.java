// Stand-in for the server core: the central configuration, taken from the start's settings (its base URL) and the
// repositories; a save hands the local repositories to the repository service and tells the ConfigurationChangesInterceptor beans.
package org.talleto.config;

import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.springframework.stereotype.Service;

@Service
public class CentralConfigServiceImpl implements InternalCentralConfigService {

    private MutableCentralConfigDescriptor descriptor = load();

    @org.springframework.beans.factory.annotation.Autowired
    private org.talleto.repo.service.InternalRepositoryService repositoryService;

    @javax.annotation.PostConstruct
    public void addRepositories() {
        for (org.talleto.descriptor.repo.RepoDescriptor repo : repositoryService.getAllRepoDescriptors()) {
            if (repo instanceof org.talleto.descriptor.repo.LocalRepoDescriptor && !repo.isCache()) {
                descriptor.getLocalRepositoriesMap().put(repo.getKey(),
                        (org.talleto.descriptor.repo.LocalRepoDescriptor) repo);
            }
        }
    }

    @Override
    public void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor newDescriptor) {
        java.util.Collection<ConfigurationChangesInterceptor> interceptors = org.talleto.api.context.ContextHelper.get()
                .beansForType(ConfigurationChangesInterceptor.class).values();
        interceptors.forEach(interceptor -> interceptor.onBeforeSave(newDescriptor));
        MutableCentralConfigDescriptor oldDescriptor = descriptor;
        newDescriptor.getLocalRepositoriesMap().values().forEach(repositoryService::saveLocalRepoDescriptor);
        descriptor = newDescriptor;
        interceptors.forEach(interceptor -> interceptor.onAfterSave(newDescriptor, oldDescriptor));
    }

    private static MutableCentralConfigDescriptor load() {
        MutableCentralConfigDescriptor descriptor = new MutableCentralConfigDescriptor();
        descriptor.setUrlBase(ArtifactoryHome.get().getArtifactoryProperties().getProperty("urlBase", null));
        descriptor.setXrayConfig(new XrayDescriptor());
        return descriptor;
    }

    @Override
    public CentralConfigDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public MutableCentralConfigDescriptor getMutableDescriptor() {
        return descriptor;
    }

    @Override
    public void reloadConfiguration() {
        descriptor = load();
        addRepositories();
    }
}
