package org.talleto.addon.bower;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dependency of a Bower package: a package name and the version (range, Git or URL reference) it asks for.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BowerDependencies {
    private String name;
    private String version;
}
