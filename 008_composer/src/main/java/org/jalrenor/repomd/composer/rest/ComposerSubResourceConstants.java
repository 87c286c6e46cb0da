package org.jalrenor.repomd.composer.rest;

/**
 * Path of the root metadata endpoint, used by the resource's route annotation.
 */
public interface ComposerSubResourceConstants {

    String ROOT_METADATA = "packages.json";
}
