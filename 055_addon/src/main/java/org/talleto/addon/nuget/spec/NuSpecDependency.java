/*
 * One dependency of a .nuspec, which XStream maps to a dependency element whose id and version are
 * attributes.
 */
package org.talleto.addon.nuget.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("dependency")
public class NuSpecDependency implements Serializable {
    /**
     * These are attributes named after the fields, not child elements.
     */
    @XStreamAsAttribute
    private String id;
    @XStreamAsAttribute
    private String version;

    public NuSpecDependency(final String id, final String version) {
        this.id = id;
        this.version = version;
    }

    /**
     * Lets a dependency be created empty and filled through its setters.
     */
    public NuSpecDependency() {
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }
}
