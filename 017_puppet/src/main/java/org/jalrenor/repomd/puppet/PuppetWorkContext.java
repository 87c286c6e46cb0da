package org.jalrenor.repomd.puppet;

import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.puppet.common.ArtifactAttributesProvider;

/**
 * What the Puppet handlers and indexers work with besides the repository: the module being indexed, the stored
 * files' own attributes, the extra valid values of the release fields and the reindex of a module.
 */
public interface PuppetWorkContext extends WorkContext {

    /**
     * The name of the module ("author-name") the indexer works on.
     */
    String getPackageName();

    @Nonnull
    ArtifactAttributesProvider getArtifactAttributesProvider();

    /**
     * Schedules the index of the module to be calculated again.
     */
    void triggerAsyncIndexCalc(String moduleName, String repoKey);

    /**
     * Endorsement values accepted besides the default ones.
     */
    Set<String> getAdditionalEndorsements();

    /**
     * Module groups accepted besides the default ones.
     */
    Set<String> getAdditionalModuleGroup();

    /**
     * How long (ms) a module's index is used before it is calculated again; null for the default.
     */
    Long getReindexPeriod();
}
