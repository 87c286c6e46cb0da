// Stand-in for the server core: what the package view shows of a Composer package.
package org.talleto.addon.composer;

import java.util.List;

import lombok.Data;

@Data
public class ComposerMetadataInfo {
    private ComposerInfo composerInfo;
    private String description;
    private List<ComposerDependency> dependencies;
}
