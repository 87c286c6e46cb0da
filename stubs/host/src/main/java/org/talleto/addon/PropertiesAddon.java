// Stand-in for the server core: the properties add-on as the parts call it; PropertiesAddonDefault answers without a
// licence.
package org.talleto.addon;

import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.repo.RepoPath;

public interface PropertiesAddon extends Addon {

    void addProperty(RepoPath repoPath, PropertySet propertySet, Property property, String... values);

    void deleteProperty(RepoPath repoPath, String property);

    org.talleto.md.Properties getProperties(RepoPath repoPath);

    org.talleto.md.Properties getProperties(org.talleto.fs.ItemInfo itemInfo);
}
