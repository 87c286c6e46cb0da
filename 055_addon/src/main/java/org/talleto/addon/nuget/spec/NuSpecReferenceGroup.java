/*
 * Mirrors the dependency group for assembly references: a "group" element with a target framework
 * attribute and its references as repeated "reference" children with no wrapper, all converted
 * through XStream annotations.
 */
package org.talleto.addon.nuget.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("group")
public class NuSpecReferenceGroup implements Serializable {
    @XStreamAsAttribute
    private String targetFramework;
    /**
     * Because the mapping is implicit, reading the XML collects each "reference" child of the
     * group into this list.
     */
    @XStreamImplicit(itemFieldName = "reference")
    private List<NuSpecReference> references;

    public NuSpecReferenceGroup(final String targetFramework, final List<NuSpecReference> references) {
        this.targetFramework = targetFramework;
        this.references = references;
    }

    public NuSpecReferenceGroup() {
    }

    public String getTargetFramework() {
        return targetFramework;
    }

    public void setTargetFramework(final String targetFramework) {
        this.targetFramework = targetFramework;
    }

    public List<NuSpecReference> getReferences() {
        return references;
    }

    public void setReferences(final List<NuSpecReference> references) {
        this.references = references;
    }
}
