/*
 * One file element of a .nuspec, with src and target held as XStream attributes; neither value is
 * checked here.
 */
package org.talleto.addon.nuget.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("file")
public class NuSpecFile implements Serializable {
    /**
     * These are attributes named after the fields, not child elements.
     */
    @XStreamAsAttribute
    private String src;
    @XStreamAsAttribute
    private String target;

    public NuSpecFile(final String src, final String target) {
        this.src = src;
        this.target = target;
    }

    /**
     * Lets a file entry be created empty and filled through its setters.
     */
    public NuSpecFile() {
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(final String src) {
        this.src = src;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(final String target) {
        this.target = target;
    }
}
