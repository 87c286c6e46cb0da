// Stand-in for the server core: the module info of a Puppet file that the UI shows.
package org.talleto.addon.puppet;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PuppetInfo {
    private String name;
    private String version;
    private String license;
    private List<String> keywords;
    private String description;
    private Map<String, String> dependencies;
}
