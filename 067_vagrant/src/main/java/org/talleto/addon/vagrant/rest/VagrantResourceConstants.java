/*
 * Holds the Vagrant REST root segment and the repository key path parameter name.
 */
package org.talleto.addon.vagrant.rest;

public interface VagrantResourceConstants {

    String PATH_ROOT = "vagrant";

    String REPO_KEY = "repoKey";
    
}
