/*
 * Holds the local instance's license key hash in one public mutable field.
 */
package org.talleto.addon.replication.core.context.server;

public class LocalServerInfo {

    public String licenseKeyHash;
}
