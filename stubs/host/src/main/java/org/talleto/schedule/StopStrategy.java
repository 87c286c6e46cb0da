// Stand-in for the server core: what a job does to another job that must not run beside it.
package org.talleto.schedule;

public enum StopStrategy {
    PAUSE, STOP, IMPOSSIBLE
}
