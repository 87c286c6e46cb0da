package org.talleto.addon.bower;

import lombok.Data;

/**
 * The general fields of a Bower package, as the metadata view shows them.
 */
@Data
public class BowerPkgInfo {
    private String name;
    private String version;
    private String description;
    private String license;
    private String keywords;
    private String repository;
}
