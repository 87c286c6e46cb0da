package org.jalrenor.repomd.npm.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The abbreviated package metadata that "npm install" asks for: the package's name, dist-tags, times and versions,
 * without the descriptive fields of the full document.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"description", "maintainers", "author", "repository", "homepage",
        "keywords", "contributors", "bugs", "license", "users", "_attachments"})
public class NpmPackageSlimMetadata extends NpmPackageMetadata {
}
