/*
 * One "reference" element whose only data, the file name, is written as an XML attribute rather
 * than as a child element.
 */
package org.talleto.addon.nuget.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("reference")
public class NuSpecReference implements Serializable {
    @XStreamAsAttribute
    private String file;

    public NuSpecReference(final String file) {
        this.file = file;
    }

    public NuSpecReference() {
    }

    public String getFile() {
        return file;
    }

    public void setFile(final String file) {
        this.file = file;
    }
}
