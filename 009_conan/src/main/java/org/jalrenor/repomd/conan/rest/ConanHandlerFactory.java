/*
 * Builds the handlers behind one repository's Conan API. ConanMainSubResource asks for a new
 * handler on every routed request, so an implementation picks which classes serve ping, users,
 * conans and files.
 */
package org.jalrenor.repomd.conan.rest;

import org.jalrenor.repomd.conan.rest.conans.ConanHandler;
import org.jalrenor.repomd.conan.rest.root.ConanRootHandler;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownHandler;
import org.jalrenor.repomd.conan.rest.users.ConanUsersHandler;

/**
 * Makes the handlers of one repository's Conan API.
 */
public interface ConanHandlerFactory {
    ConanHandler createConanHandler();

    ConanUsersHandler createConanUsersHandler();

    ConanUpDownHandler createConanUpDownHandler();

    ConanRootHandler createConanRootHandler();
}
