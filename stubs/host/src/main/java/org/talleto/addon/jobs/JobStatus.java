// Stand-in for the server core: the states of a job.
package org.talleto.addon.jobs;

public enum JobStatus {
    RUNNING, FINISHED, FAILED, STOPPED
}
