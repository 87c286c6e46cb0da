// Stand-in for the server core: what a job does with another job that is running when it starts.
package org.talleto.schedule;

public enum StopStrategy {
    STOP, PAUSE, IMPOSSIBLE
}
