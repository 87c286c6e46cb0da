package org.talleto.addon.conan.rest;

/**
 * Contains constants for the Conan resource.
 */
public final class ConanResourceConstants {
    public static final String PATH_ROOT = "conan";

    /**
     * The private constructor prevents instantiation.
     */
    private ConanResourceConstants() {
        // static readonly containers
    }
}
