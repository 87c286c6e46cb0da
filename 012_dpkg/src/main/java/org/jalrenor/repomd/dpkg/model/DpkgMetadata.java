package org.jalrenor.repomd.dpkg.model;

import java.io.Serializable;
import java.util.List;

/**
 * The fields of a package's control file, and the control file itself as it goes into a Packages index
 * (one stanza, without the blank line that ends it).
 */
public class DpkgMetadata implements Serializable {
    public String controlFileContent;
    public String artifactRelativePath;
    public String packageName;
    public String version;
    public String architecture;
    public String size;
    public String maintainer;
    public String section;
    public String priority;
    public String website;
    public String description;
    public String license;
    public List<String> depends;
    public String sha1Digest;
    public String sha256Digest;
    public String md5Digest;
}
