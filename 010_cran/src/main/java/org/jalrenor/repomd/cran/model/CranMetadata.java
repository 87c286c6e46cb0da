/*
 * Holds one package stanza of a CRAN PACKAGES index and writes it back in that text format. Scalar
 * fields are assigned directly, while the comma-separated dependency fields and Archs go through
 * setters that split them into lists. toPackagesFileFormat emits only the fields that are set,
 * each on its own CRLF-terminated line, in a fixed order. It ends the stanza with an empty line,
 * so stanzas from several objects can be concatenated into one index.
 */
package org.jalrenor.repomd.cran.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.PackageMetadata;

public class CranMetadata implements PackageMetadata {
    public String name;
    public String version;
    public String license;
    public String title;
    public String author;
    public String maintainer;
    public String description;
    public String priority;
    public String needsCompilation;
    public String path;
    public String osType;
    public String licenseRestrictsUse;
    public String licenseIsFoss;
    public String md5Sum;
    public List<CranPackageDependencyMetadata> dependencies;
    public List<CranPackageDependencyMetadata> imports;
    public List<CranPackageDependencyMetadata> suggests;
    public List<CranPackageDependencyMetadata> linkingTo;
    public List<CranPackageDependencyMetadata> enhances;
    public List<String> archs;
    /**
     * Every emitted line, including the blank line that ends a stanza, ends with CR LF whatever
     * the platform.
     */
    private static final String LINE_SEPARATOR = "\r\n";

    public void setDependencies(String dependencies){
        this.dependencies = getDepsListFromString(dependencies);
    }

    public void setImports(String imports){
        this.imports = getDepsListFromString(imports);
    }

    public void setSuggests(String suggests){
        this.suggests = getDepsListFromString(suggests);
    }

    public void setLinkingTo(String linkingTo){
        this.linkingTo = getDepsListFromString(linkingTo);
    }

    public void setEnhances(String enhances){
        this.enhances = getDepsListFromString(enhances);
    }

    /**
     * Empty or null input leaves archs null, which makes buildArchs write no Archs line; for
     * example "i386, x64" becomes the list [i386, x64].
     */
    public void setArchs(String archs){
        this.archs = StringUtils.isEmpty(archs) ? null : Arrays.stream(archs.split(",")).map(String::trim).collect(Collectors.toList());
    }


    /**
     * Splits on commas and trims each entry, so "R (>= 3.0), utils" yields two dependencies: R
     * with version "(>= 3.0)" and utils with an empty version. Null or empty input yields null
     * rather than an empty list, so the field is left out on output.
     */
    private List<CranPackageDependencyMetadata> getDepsListFromString(String deps){
        return StringUtils.isEmpty(deps) ? null : Arrays.stream(deps.split(",")).map(String::trim)
                .map(CranPackageDependencyMetadata::new).collect(Collectors.toList());
    }

    /**
     * The order of the appends fixes the output order: Package, Version, Priority, the five
     * dependency kinds, licence and OS fields, MD5sum, NeedsCompilation, Path, then Archs. Title,
     * Author, Maintainer and Description are held on the object but never written here.
     */
    public String toPackagesFileFormat(){
        StringBuilder builder = new StringBuilder();
        if(StringUtils.isNotBlank(name)) builder.append("Package: ").append(name).append(LINE_SEPARATOR);
        if(StringUtils.isNotBlank(version)) builder.append("Version: ").append(version).append(LINE_SEPARATOR);
        if(StringUtils.isNotBlank(priority)) builder.append("Priority: ").append(priority).append(LINE_SEPARATOR);
        buildDependencies(dependencies, "Depends: ", builder);
        buildDependencies(imports, "Imports: ", builder);
        buildDependencies(linkingTo, "LinkingTo: ", builder);
        buildDependencies(suggests, "Suggests: ", builder);
        buildDependencies(enhances, "Enhances: ", builder);
        if(StringUtils.isNotBlank(license)) builder.append("License: ").append(license).append(LINE_SEPARATOR);
        if(StringUtils.isNotBlank(osType)) builder.append("OS_type: ").append(osType).append(LINE_SEPARATOR);
        if(StringUtils.isNotBlank(licenseIsFoss)) builder.append("License_is_FOSS: ").append(licenseIsFoss).append(LINE_SEPARATOR);
        if(StringUtils.isNotBlank(licenseRestrictsUse)) builder.append("License_restricts_use: ").append(licenseRestrictsUse).append(LINE_SEPARATOR);
        if(StringUtils.isNotBlank(md5Sum)) builder.append("MD5sum: ").append(md5Sum).append(LINE_SEPARATOR);
        if(StringUtils.isNotBlank(needsCompilation)) builder.append("NeedsCompilation: ").append(needsCompilation).append(LINE_SEPARATOR);
        if(StringUtils.isNotBlank(path)) builder.append("Path: ").append(path).append(LINE_SEPARATOR);
        buildArchs(builder);
        // The trailing blank line separates this stanza from the next one in the concatenated
        // index.
        builder.append(LINE_SEPARATOR);
        return builder.toString();
    }

    private void buildDependencies(List<CranPackageDependencyMetadata> dependencies, String depName,
                                   StringBuilder builder){
        // A null list writes nothing; a non-null empty list still writes the header followed
        // directly by the line ending.
        if(dependencies == null) return;
        String prefix = "";
        builder.append(depName);
        for (CranPackageDependencyMetadata dependency : dependencies) {
            // The prefix is empty for the first entry and ", " afterwards, so entries a and b
            // become "a, b".
            builder.append(prefix).append(dependency.toString());
            prefix = ", ";
        }
        builder.append(LINE_SEPARATOR);
    }

    private void buildArchs(StringBuilder builder) {
        // Same joining scheme as buildDependencies, skipped entirely when no Archs value was set.
        if(archs == null) return;
        String prefix = "";
        builder.append("Archs: ");
        for (String arch : archs) {
            builder.append(prefix).append(arch);
            prefix = ", ";
        }
        builder.append(LINE_SEPARATOR);
    }
}
