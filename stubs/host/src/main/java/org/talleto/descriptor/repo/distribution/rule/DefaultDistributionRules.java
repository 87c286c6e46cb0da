// Stand-in for the server core: the default distribution rules, one per package type the stand-in names: package and
// version from the layout (Maven, Generic) or from the package's properties (npm, Debian).
package org.talleto.descriptor.repo.distribution.rule;

import java.util.List;

import org.talleto.descriptor.repo.RepoType;

public abstract class DefaultDistributionRules {

    public static List<DistributionRule> getDefaultRules() {
        return List.of(
                new DistributionRule("Maven-default", RepoType.Maven,
                        new DistributionCoordinates("${repo}", "[module]", "[baseRev]", "${path}")),
                new DistributionRule("Generic-default", RepoType.Generic,
                        new DistributionCoordinates("${repo}", "[module]", "[baseRev]", "${path}")),
                new DistributionRule("Npm-default", RepoType.Npm,
                        new DistributionCoordinates("${repo}", "${packageName}", "${packageVersion}", "${path}")),
                new DistributionRule("Debian-default", RepoType.Debian,
                        new DistributionCoordinates("${repo}", "${packageName}", "${packageVersion}", "${path}")));
    }
}
