// Stand-in for the server core: the properties add-on as the parts call it; PropertiesAddonDefault answers without a
// licence.
package org.talleto.addon;

import javax.annotation.Nullable;

import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.repo.RepoPath;

public interface PropertiesAddon extends Addon {

    /**
     * Sets the property's values on the item; whether it was set.
     */
    boolean addProperty(RepoPath repoPath, @Nullable PropertySet propertySet, Property property, String... values);

    void deleteProperty(RepoPath repoPath, String property);
}
