// Stand-in for the server core: the general fields of an R package, for the package view.
package org.talleto.addon.cran;

public class CranInfo {

    private final String name;
    private final String version;
    private final String title;
    private final String author;
    private final String maintainer;
    private final String description;
    private final String license;
    private final String needsCompilation;

    public CranInfo(String name, String version, String title, String author, String maintainer, String description,
            String license, String needsCompilation) {
        this.name = name;
        this.version = version;
        this.title = title;
        this.author = author;
        this.maintainer = maintainer;
        this.description = description;
        this.license = license;
        this.needsCompilation = needsCompilation;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getMaintainer() {
        return maintainer;
    }

    public String getDescription() {
        return description;
    }

    public String getLicense() {
        return license;
    }

    public String getNeedsCompilation() {
        return needsCompilation;
    }
}
