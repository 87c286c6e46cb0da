/*
 * Creates the Conan handlers for one local repository request. The repository, servlet request,
 * token provider and headers captured at construction are shared out so each handler gets only
 * what it uses: the repository for the conans and up/down handlers, the request and token provider
 * for the users handler, and nothing for the root handler.
 */
package org.talleto.addon.conan.rest;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.talleto.security.providermgr.ArtifactoryTokenProvider;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.rest.ConanHandlerFactory;
import org.jalrenor.repomd.conan.rest.conans.ConanHandler;
import org.jalrenor.repomd.conan.rest.conans.LocalConanHandler;
import org.jalrenor.repomd.conan.rest.root.ConanRootHandler;
import org.jalrenor.repomd.conan.rest.root.LocalRootConanHandler;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownHandler;
import org.jalrenor.repomd.conan.rest.updown.LocalUpDownConanHandler;
import org.jalrenor.repomd.conan.rest.users.ConanUsersHandler;

public class LocalConanHandlerFactory implements ConanHandlerFactory {
    /**
     * The wildcard type accepts a repository with any ConanWorkContext subtype, as ConanResource
     * passes one typed by the interface.
     */
    private final Repo<? extends ConanWorkContext> repo;
    private final HttpServletRequest servletRequest;
    private final ArtifactoryTokenProvider tokenProvider;
    private final HttpHeaders requestHeaders;

    public LocalConanHandlerFactory(Repo<? extends ConanWorkContext> repo, HttpServletRequest servletRequest,
                                    ArtifactoryTokenProvider tokenProvider, HttpHeaders requestHeaders) {
        this.repo = repo;
        this.servletRequest = servletRequest;
        this.tokenProvider = tokenProvider;
        this.requestHeaders = requestHeaders;
    }

    @Override
    public ConanHandler createConanHandler() {
        // The raw cast lets the wildcard-typed repository fit the LocalConanHandler constructor;
        // the up/down handler uses the same cast.
        return new LocalConanHandler((Repo) repo);
    }

    @Override
    public ConanUsersHandler createConanUsersHandler() {
        // The repository's id is passed on as the repository key that goes into the users
        // handler's token cache key.
        return new ConanUsersHandlerImpl(servletRequest, tokenProvider, repo.getId());
    }

    @Override
    public ConanUpDownHandler createConanUpDownHandler() {
        return new LocalUpDownConanHandler((Repo) repo, requestHeaders);
    }

    @Override
    public ConanRootHandler createConanRootHandler() {
        // The root handler is built with none of the captured state.
        return new LocalRootConanHandler();
    }
}
