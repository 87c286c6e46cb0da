// Stand-in for the server core: the kinds of job the jobs table records.
package org.talleto.addon.jobs;

public enum JobType {
    REPLICATION
}
