/*
 * An immutable value holder filled by a single constructor call; its package-private final fields
 * are read directly by code in the same package, as there are no getters.
 */
package org.talleto.addon;

import java.util.List;

/**
 * What this installation reports about itself in the periodic report.
 */
class PeriodicReportModel {

    final String licenseProductId;
    final String serviceId;
    final String hostname;
    final List<String> ipAddresses;
    final String urlBase;
    final int numberOfLicenses;
    final int numOfActiveServers;

    PeriodicReportModel(String licenseProductId, String serviceId, String hostname, List<String> ipAddresses,
            String urlBase, int numberOfLicenses, int numOfActiveServers) {
        this.licenseProductId = licenseProductId;
        this.serviceId = serviceId;
        this.hostname = hostname;
        // The list reference is stored as passed, so later changes the caller makes to it show
        // through here.
        this.ipAddresses = ipAddresses;
        this.urlBase = urlBase;
        this.numberOfLicenses = numberOfLicenses;
        this.numOfActiveServers = numOfActiveServers;
    }
}
