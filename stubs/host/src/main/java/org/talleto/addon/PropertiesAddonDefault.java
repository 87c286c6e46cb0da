// Stand-in for the server core: its default properties add-on, which reads, sets and deletes an item's properties
// through the core's properties service; the REST calls of the add-on answer 400 (no licence), dynamic metadata is
// the stored file.
package org.talleto.addon;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.common.StringList;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.FileResource;
import org.talleto.util.KeyValueList;

@Component
public class PropertiesAddonDefault implements PropertiesAddon {

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public boolean addProperty(RepoPath repoPath, @Nullable PropertySet propertySet, Property property,
            String... values) {
        return propertiesService.addProperty(repoPath, propertySet, property, values);
    }

    @Override
    public void deleteProperty(RepoPath repoPath, String property) {
        propertiesService.deleteProperty(repoPath, property);
    }

    @Override
    public Properties getProperties(RepoPath repoPath) {
        return propertiesService.getProperties(repoPath);
    }

    @Override
    public Properties getProperties(ItemInfo itemInfo) {
        return propertiesService.getProperties(itemInfo);
    }

    @Override
    public void setProperties(RepoPath repoPath, Properties properties) {
        propertiesService.setProperties(repoPath, properties, false);
    }

    @Override
    public Response deletePathProperties(String path, String recursive, StringList properties) {
        return unlicensed();
    }

    @Override
    public Response savePathProperties(String path, String recursive, KeyValueList properties, String atomic) {
        return unlicensed();
    }

    @Override
    public Response savePathProperties(String path, String recursive, Map<Property, List<String>> properties,
            String atomic) {
        return unlicensed();
    }

    @Override
    public Response patchProperties(RepoPath repoPath, String recursiveProperties, List<String> toBeDeleted,
            Map<Property, List<String>> toBeAdded, Map<Property, List<String>> toBeModified) {
        return unlicensed();
    }

    @Override
    public RepoResource assembleDynamicMetadata(InternalRequestContext context, RepoPath metadataRepoPath) {
        return new FileResource(repositoryService.getFileInfo(metadataRepoPath));
    }

    @Override
    public void updateRemoteProperties(Repo repo, RepoPath repoPath) {
    }

    private Response unlicensed() {
        return Response.status(Response.Status.BAD_REQUEST).entity("This REST API is available only in the licensed "
                + "edition.").type(MediaType.TEXT_PLAIN).build();
    }
}
