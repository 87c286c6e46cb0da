/*
 * Read-only executor counters and start latency, following the standard MBean naming convention.
 */
package org.talleto.addon.ha.cluster;

public interface HazelcastStatusMBean {
    long getPendingTaskCount();

    long getStartedTaskCount();

    long getCancelledTaskCount();

    long getTotalStartLatency();
}
