// Stand-in for the server core: the release bundles settings of the central configuration (after how many hours an
// incomplete bundle is cleaned up; 0 for never).
package org.talleto.descriptor.distribution;

public class ReleaseBundlesConfig {

    private Long incompleteCleanupPeriodHours = 720L;

    public Long getIncompleteCleanupPeriodHours() {
        return incompleteCleanupPeriodHours;
    }

    public void setIncompleteCleanupPeriodHours(Long incompleteCleanupPeriodHours) {
        this.incompleteCleanupPeriodHours = incompleteCleanupPeriodHours;
    }
}
