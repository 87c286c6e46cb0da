/*
 * Binds the shared repository service base to the Chef work context and the Chef library's Repo
 * interface, passing the context and repository key through unchanged.
 */
package org.talleto.addon.chef.repo;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.chef.ChefWorkContext;

/**
 * An adapter implementation of the Chef repo implementation.
 *
 */
public class ChefLocalAdapter extends ArtifactoryService<ChefWorkContext> implements Repo<ChefWorkContext> {
    public ChefLocalAdapter(ChefWorkContext context, String repoKey) {
        super(context, repoKey);
    }
}
