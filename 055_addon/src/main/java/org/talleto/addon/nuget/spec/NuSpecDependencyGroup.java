/*
 * Models one target-framework group of package dependencies for XStream XML mapping: the class
 * maps to a "group" element, the framework becomes an XML attribute and each list entry is written
 * as a direct "dependency" child with no wrapping element.
 */
package org.talleto.addon.nuget.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("group")
public class NuSpecDependencyGroup implements Serializable {
    @XStreamAsAttribute
    private String targetFramework;
    @XStreamImplicit(itemFieldName = "dependency")
    private List<NuSpecDependency> dependencies;

    /**
     * Stores the list reference as given, without copying it; a null list stays null.
     */
    public NuSpecDependencyGroup(final String targetFramework, final List<NuSpecDependency> dependencies) {
        this.targetFramework = targetFramework;
        this.dependencies = dependencies;
    }

    public NuSpecDependencyGroup() {
    }

    public String getTargetFramework() {
        return targetFramework;
    }

    public void setTargetFramework(final String targetFramework) {
        this.targetFramework = targetFramework;
    }

    public List<NuSpecDependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(final List<NuSpecDependency> dependencies) {
        this.dependencies = dependencies;
    }
}
