/*
 * A frameworkAssembly element of a .nuspec; XStream reads and writes assemblyName and
 * targetFramework as attributes of that element.
 */
package org.talleto.addon.nuget.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("frameworkAssembly")
public class NuSpecFrameworkAssembly implements Serializable {
    /**
     * The attribute names are the Java field names, since no alias is set on these fields.
     */
    @XStreamAsAttribute
    private String assemblyName;
    @XStreamAsAttribute
    private String targetFramework;

    public NuSpecFrameworkAssembly(final String assemblyName, final String targetFramework) {
        this.assemblyName = assemblyName;
        this.targetFramework = targetFramework;
    }

    /**
     * Lets an entry be created empty and filled through its setters.
     */
    public NuSpecFrameworkAssembly() {
    }

    public String getAssemblyName() {
        return assemblyName;
    }

    public void setAssemblyName(final String assemblyName) {
        this.assemblyName = assemblyName;
    }

    public String getTargetFramework() {
        return targetFramework;
    }

    public void setTargetFramework(final String targetFramework) {
        this.targetFramework = targetFramework;
    }
}
