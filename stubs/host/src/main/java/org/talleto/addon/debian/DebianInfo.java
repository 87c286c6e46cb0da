// Stand-in for the server core: the fields of a Debian package that the UI shows.
package org.talleto.addon.debian;

import lombok.Data;

@Data
public class DebianInfo {
    private String packageName;
    private String version;
    private String section;
    private String priority;
    private String maintainer;
    private String website;
    private String architecture;
    private String size;
    private String license;
    private String description;
}
