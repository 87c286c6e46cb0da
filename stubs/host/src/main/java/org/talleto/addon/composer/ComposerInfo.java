// Stand-in for the server core: the general fields of a Composer package, for the package view.
package org.talleto.addon.composer;

import java.util.List;

import lombok.Data;

@Data
public class ComposerInfo {
    private String name;
    private String version;
    private String type;
    private List<String> keywords;
    private List<String> licenses;
    private List<String> authors;
}
