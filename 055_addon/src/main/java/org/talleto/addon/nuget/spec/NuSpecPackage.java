/*
 * Root of a package spec in the XStream mapping, aliased to a "package" element that holds the
 * metadata and the file list.
 */
package org.talleto.addon.nuget.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("package")
public class NuSpecPackage implements Serializable {
    private NuSpecMetadata metadata;
    /**
     * This list has no implicit-collection annotation, so XStream writes it inside a wrapping
     * element named "files" after the field.
     */
    private List<NuSpecFile> files;

    public NuSpecPackage(final NuSpecMetadata metadata, final List<NuSpecFile> files) {
        this.metadata = metadata;
        this.files = files;
    }

    public NuSpecPackage() {
    }

    public NuSpecMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(final NuSpecMetadata metadata) {
        this.metadata = metadata;
    }

    public List<NuSpecFile> getFiles() {
        return files;
    }

    public void setFiles(final List<NuSpecFile> files) {
        this.files = files;
    }
}
