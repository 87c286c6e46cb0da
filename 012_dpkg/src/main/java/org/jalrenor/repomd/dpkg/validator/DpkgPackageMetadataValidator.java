package org.jalrenor.repomd.dpkg.validator;

import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.validation.PackageMetadataValidator;

/**
 * Checks one rule of a package's control file.
 */
public interface DpkgPackageMetadataValidator extends PackageMetadataValidator<DpkgMetadata> {
}
