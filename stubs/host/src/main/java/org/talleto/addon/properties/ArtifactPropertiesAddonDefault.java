// Stand-in for the server core: its default artifact properties add-on (the SHA-256 property is the core's own work).
package org.talleto.addon.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.property.Property;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;

@Component
public class ArtifactPropertiesAddonDefault implements ArtifactPropertiesAddon {

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private PropertiesService propertiesService;

    @Override
    public void addPropertySha256RecursivelyMultiple(RepoPath repoPath) {
        List<RepoPath> files = new ArrayList<>();
        if (repositoryService.getFileInfo(repoPath) != null) {
            files.add(repoPath);
        } else {
            repositoryService.getChildrenDeeply(repoPath).stream().filter(item -> !item.isFolder())
                    .forEach(item -> files.add(item.getRepoPath()));
        }
        for (RepoPath file : files) {
            try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(file);
                 InputStream in = handle.getInputStream()) {
                propertiesService.addProperty(file, null, new Property("sha256"), DigestUtils.sha256Hex(in));
            } catch (IOException e) {
                throw new org.talleto.storage.StorageException("Could not read '" + file + "'", e);
            }
        }
    }
}
