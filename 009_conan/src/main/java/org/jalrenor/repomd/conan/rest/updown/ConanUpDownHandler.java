package org.jalrenor.repomd.conan.rest.updown;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * Transfers the files of Conan recipes and packages, at the URLs the "conans" calls hand out.
 */
public interface ConanUpDownHandler {
    @Nonnull
    Response upload(@Nonnull String path, @Nonnull InputStream content);

    @Nonnull
    Response download(@Nonnull String path);
}
