package org.jalrenor.repomd.vagrant;

import org.jalrenor.repomd.vagrant.model.Box;

/**
 * Builds the metadata of a box from what a repository holds.
 */
public interface BoxModelProvider {

    /**
     * The box with every version and provider found for the name; a box with no versions when nothing is found.
     *
     * @param boxName    the box name the client asked for
     * @param properties matrix parameters the client gave ("a=1;b=2"), or null
     */
    Box provide(String boxName, String properties);
}
