package org.jalrenor.repomd.util.validation;

/**
 * Checks one rule of a package's metadata.
 */
public interface PackageMetadataValidator<M> {

    void validate(M metadata) throws MetadataValidationException;
}
