package org.talleto.addon.plugin;

/**
 * A block of a plugin script (jobs, executions, realms, staging, promotions) kept for the script's life.
 */
public interface Plugin {
}
