/*
 * Declares the two Conan login calls. Each takes no arguments and returns a non-null JAX-RS
 * Response.
 */
package org.jalrenor.repomd.conan.rest.users;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * Logs a Conan client in.
 */
public interface ConanUsersHandler {
    @Nonnull
    Response checkCredentials();

    @Nonnull
    Response authenticate();
}
