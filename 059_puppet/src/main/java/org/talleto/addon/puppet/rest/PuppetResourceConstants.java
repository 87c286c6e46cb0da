/*
 * Shared path pieces for the Puppet REST resource: the root segment and the repo key parameter
 * name.
 */
package org.talleto.addon.puppet.rest;

public interface PuppetResourceConstants {
    String PATH_ROOT = "puppet";
    String REPO_KEY = "repoKey";
}
