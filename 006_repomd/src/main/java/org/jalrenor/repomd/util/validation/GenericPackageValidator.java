package org.jalrenor.repomd.util.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its registered validators in the order they were registered; the first that fails stops the run.
 */
public class GenericPackageValidator<M> implements PackageMetadataValidator<M> {

    private final List<PackageMetadataValidator<M>> subValidators = new ArrayList<>();

    public void registerSubValidator(PackageMetadataValidator<M> validator) {
        subValidators.add(validator);
    }

    @Override
    public void validate(M metadata) throws MetadataValidationException {
        for (PackageMetadataValidator<M> validator : subValidators) {
            validator.validate(metadata);
        }
    }
}
