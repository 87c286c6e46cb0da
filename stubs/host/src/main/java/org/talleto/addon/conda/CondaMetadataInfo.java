// Stand-in for the server core: what the package view shows of a Conda package.
package org.talleto.addon.conda;

import java.util.List;

import lombok.Data;

@Data
public class CondaMetadataInfo {
    private String name;
    private String version;
    private String build;
    private Integer buildNumber;
    private String noarch;
    private String platform;
    private String arch;
    private Long timestamp;
    private String license;
    private String licenseFamily;
    private String features;
    private String trackFeatures;
    private List<CondaUiDependency> depends;
}
