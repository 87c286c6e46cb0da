// Stand-in for the server core: who a scheduled or manually started job runs as.
package org.talleto.schedule;

public enum TaskUser {
    SYSTEM, CURRENT
}
