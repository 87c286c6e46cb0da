/*
 * Produces exactly one calculation event for the repository, carrying only the repo key and
 * optional passphrase, with no coordinate lookup.
 */
package org.talleto.addon.debian.resolver;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.talleto.addon.debian.index.DebianCalculationEvent;

public class DebianTrivialPathResolver {

    public static Set<DebianCalculationEvent> resolve(String repoKey, @Nullable String passphrase) {
        return handleLocalRepository(repoKey, passphrase);
    }

    private static Set<DebianCalculationEvent> handleLocalRepository(String repoKey, @Nullable String passphrase) {
        Set<DebianCalculationEvent> result = new HashSet<>();
        // A new set is built on each call, so callers may add to it.
        result.add(new DebianCalculationEvent(repoKey, passphrase));
        return result;
    }
}
