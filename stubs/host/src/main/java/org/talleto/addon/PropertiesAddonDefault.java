// Stand-in for the server core: its default properties add-on, which sets and deletes an item's properties through
// the core's properties service.
package org.talleto.addon;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.repo.RepoPath;

@Component
public class PropertiesAddonDefault implements PropertiesAddon {

    @Autowired
    private PropertiesService propertiesService;

    @Override
    public boolean addProperty(RepoPath repoPath, @Nullable PropertySet propertySet, Property property,
            String... values) {
        return propertiesService.addProperty(repoPath, propertySet, property, values);
    }

    @Override
    public void deleteProperty(RepoPath repoPath, String property) {
        propertiesService.deleteProperty(repoPath, property);
    }
}
