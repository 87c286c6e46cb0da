/*
 * Declares a Runnable subtype for remote replication that adds no methods.
 */
package org.talleto.addon.replication.core.remote.runnable;

public interface RemoteReplicationRunnable extends Runnable {
}
