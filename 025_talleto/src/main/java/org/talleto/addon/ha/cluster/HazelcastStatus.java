/*
 * Reports local statistics of the Hazelcast executor service named by an empty string. Each getter
 * fetches the instance and the statistics afresh, so before init the null instance makes every
 * getter throw NullPointerException.
 */
package org.talleto.addon.ha.cluster;

public class HazelcastStatus implements HazelcastStatusMBean {

    private HazelcastServiceImpl hazelcastService;

    public HazelcastStatus(HazelcastServiceImpl hazelcastService) {
        this.hazelcastService = hazelcastService;
    }

    @Override
    public long getPendingTaskCount() {
        return hazelcastService.getHazelcastInstance().getExecutorService("").getLocalExecutorStats().getPendingTaskCount();
    }

    @Override
    public long getStartedTaskCount() {
        return hazelcastService.getHazelcastInstance().getExecutorService("").getLocalExecutorStats().getStartedTaskCount();
    }

    @Override
    public long getCancelledTaskCount() {
        return hazelcastService.getHazelcastInstance().getExecutorService("").getLocalExecutorStats().getCancelledTaskCount();
    }

    @Override
    public long getTotalStartLatency() {
        return hazelcastService.getHazelcastInstance().getExecutorService("").getLocalExecutorStats().getTotalStartLatency();
    }
}
