// Stand-in for the server core: its default properties add-on, which sets properties through the core's properties
// service.
package org.talleto.addon;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.repo.RepoPath;

@Component
public class PropertiesAddonDefault implements PropertiesAddon {

    @Override
    public boolean addProperty(RepoPath repoPath, @Nullable PropertySet propertySet, Property property,
            String... values) {
        return ContextHelper.get().beanForType(PropertiesService.class).addProperty(repoPath, propertySet, property,
                values);
    }
}
