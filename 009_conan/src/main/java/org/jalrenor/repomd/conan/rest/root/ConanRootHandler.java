package org.jalrenor.repomd.conan.rest.root;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * The calls at the root of a Conan repository's API.
 */
public interface ConanRootHandler {
    @Nonnull
    Response ping();
}
