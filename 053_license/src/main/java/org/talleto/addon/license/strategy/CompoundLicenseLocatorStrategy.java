package org.talleto.addon.license.strategy;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.talleto.api.license.LicenseInfo;
import org.talleto.repo.RepoPath;

/**
 * Compound item for the license locating strategies. With the compound we can, for every artifact, extract the licenses
 * using a set of strategies that are ordered. The first strategy that finds licenses is the one used.
 */
public class CompoundLicenseLocatorStrategy implements LicenseLocatorStrategy {

    /**
     * Strategies are tried in the order they were added, and the first one with a real result
     * wins.
     */
    private final List<LicenseLocatorStrategy> strategies = Lists.newArrayList();

    /**
     * Goes strategy by strategy and extract the license info. Breaks when the license found not empty and not not
     * found.
     *
     * @param artifactPath - Path for which to get the locating performed.
     * @return Set of the license infos found by the first successful strategy, or a single not found license if none
     * of the strategies found any.
     */
    @Nonnull
    @Override
    public Set<LicenseInfo> extractLicenses(RepoPath artifactPath) {
        Set<LicenseInfo> result = Sets.newHashSet();
        for (LicenseLocatorStrategy strategy : strategies) {
            Set<LicenseInfo> foundLicenses = strategy.extractLicenses(artifactPath);
            // A set holding only not-found entries is emptied, so a strategy that reports not
            // found does not end the search. This mutates the set the strategy returned.
            cleanIfNotFound(foundLicenses);
            if (!foundLicenses.isEmpty()) {
                result.addAll(foundLicenses);
                return result;
            }
        }

        // This is reached only when no strategy gave a real result, including when none were
        // added. The result is still empty here, so the caller always receives exactly one
        // not-found entry.
        if (result.isEmpty()) {
            result.add(LicenseInfo.createNotFound());
        }

        return result;
    }

    /**
     * Clears the set if it holds only not found licenses
     *
     * @param foundLicenses - the license set
     */
    private void cleanIfNotFound(Set<LicenseInfo> foundLicenses) {
        //If any of the licenses is not a not found one, the set is kept as is
        for (LicenseInfo licenseInfo : foundLicenses) {
            // An empty set passes this loop and is cleared, which has no effect.
            if (!licenseInfo.isNotFound()) {
                return;
            }
        }

        //we have a set that contains just not found, we need to clear it because thats how we treat not found
        foundLicenses.clear();
    }

    /**
     * Appends to the existing list, so strategies added earlier are still tried first. Returns
     * this for chaining.
     */
    public CompoundLicenseLocatorStrategy addStrategies(List<LicenseLocatorStrategy> licenseLocatorStrategies) {
        strategies.addAll(licenseLocatorStrategies);
        return this;
    }
}
