// Stand-in for the server core's web UI: a property of a property set, as shown for a path ("set.property").
package org.talleto.common.wicket.property;

import java.io.Serializable;

import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.repo.RepoPath;

public class PropertyItem implements Serializable {

    private final PropertySet propertySet;
    private final Property property;
    private final RepoPath repoPath;

    public PropertyItem(PropertySet propertySet, Property property, RepoPath repoPath) {
        this.propertySet = propertySet;
        this.property = property;
        this.repoPath = repoPath;
    }

    public PropertyItem(Property property, RepoPath repoPath) {
        this(null, property, repoPath);
    }

    public PropertySet getParentSet() {
        return propertySet;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public Property getProperty() {
        return property;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public String toString() {
        return propertySet == null ? property.getName() : propertySet.getName() + "." + property.getName();
    }
}
