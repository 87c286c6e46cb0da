// Stand-in for the maker's support library: a bundle that could not be made, with the result to answer.
package org.jalrenor.support.common.core.exceptions;

import org.jalrenor.support.rest.model.SupportBundleGenerationResult;

public class BundleGenerationException extends RuntimeException {
    private final SupportBundleGenerationResult result;

    public BundleGenerationException(SupportBundleGenerationResult result, String message) {
        super(message);
        this.result = result;
    }

    public SupportBundleGenerationResult getResult() {
        return result;
    }
}
