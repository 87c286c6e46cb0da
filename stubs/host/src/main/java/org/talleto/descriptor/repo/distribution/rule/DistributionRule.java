// Stand-in for the server core: a distribution rule: the package type it applies to and the coordinates it gives.
package org.talleto.descriptor.repo.distribution.rule;

import org.talleto.descriptor.repo.RepoType;

public class DistributionRule {

    private final String name;
    private final RepoType type;
    private final DistributionCoordinates distributionCoordinates;

    public DistributionRule(String name, RepoType type, DistributionCoordinates distributionCoordinates) {
        this.name = name;
        this.type = type;
        this.distributionCoordinates = distributionCoordinates;
    }

    public String getName() {
        return name;
    }

    public RepoType getType() {
        return type;
    }

    public DistributionCoordinates getDistributionCoordinates() {
        return distributionCoordinates;
    }
}
