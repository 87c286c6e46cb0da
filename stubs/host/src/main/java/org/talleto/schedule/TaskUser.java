// Stand-in for the server core: the user a background job runs as.
package org.talleto.schedule;

public enum TaskUser {
    SYSTEM, CURRENT
}
