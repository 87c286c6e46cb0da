// Stand-in for the server core: a requirement of a Composer package (package name and version constraint).
package org.talleto.addon.composer;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ComposerDependency {
    private String name;
    private String version;
}
