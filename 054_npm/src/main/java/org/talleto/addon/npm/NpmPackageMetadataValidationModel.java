/*
 * Serves as the deserialization target for package.json validation. It inherits the
 * NpmPackageMetadata fields, ignores the listed properties and any unknown ones when reading, and
 * omits nulls when written.
 */
package org.talleto.addon.npm;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true,
        value = {"author", "homepage", "contributors", "bugs", "keywords", "maintainers", "description",
                "dist-tags", "versions", "_attachments", "readme", "users", "license", "time"})
class NpmPackageMetadataValidationModel extends NpmPackageMetadata {
}
