/*
 * Static helpers that gather host and installation facts for the periodic report and the support
 * dump: hostname, network addresses, base URL, service id and active server count. The bean-backed
 * values are looked up through ContextHelper on every call rather than held, and the base URL and
 * service id come back null when their bean is missing. The product id and license count are
 * constants.
 */
package org.talleto.addon;

import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.security.access.AccessService;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicJobUtil {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodicJobUtil.class);

    public static String getMachineHostname() {
        String hostname = null;
        try {
            // Returns null when the local host name cannot be resolved.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOG.debug("Unable to get the machine hostname");
        }
        return hostname;
    }

    public static String getLicenseProductId() {
        return "";
    }

    public static int getNumberOfLicenses() {
        return 1;
    }

    public static List<String> getIpAddresses() {
        Enumeration<NetworkInterface> networkInterface = null;
        List<String> ipAddresses = Lists.newArrayList();
        try {
            networkInterface = NetworkInterface.getNetworkInterfaces();
            while (networkInterface.hasMoreElements()) {
                NetworkInterface currentInterface = networkInterface.nextElement();
                Enumeration<InetAddress> inetAddresses = currentInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress currentAddress = inetAddresses.nextElement();
                    if (!currentAddress.getHostAddress().equals("127.0.0.1")) {
                        ipAddresses.add(currentAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // Addresses collected before the error are still returned.
            LOG.debug("Unable to get ipAddresses");
        }
        return ipAddresses;
    }

    public static String getBaseUrl() {

        CentralConfigService centralConfigService =
                ContextHelper.get().beanForType(CentralConfigService.class);
        if (centralConfigService != null) {
            MutableCentralConfigDescriptor mutableCentralConfig = centralConfigService.getMutableDescriptor();
            // Can be null when no base URL is configured.
            return mutableCentralConfig.getUrlBase();
        }
        return null;
    }

    public static String getServiceId() {
        AccessService accessService = ContextHelper.get().beanForType(AccessService.class);
        if (accessService != null) {
            return accessService.getArtifactoryServiceId().getFormattedName();
        }
        return null;
    }

    public static int getNumOfActiveServers() {
        int numOfActiveServers;
        ArtifactoryServersCommonService commonService =
                ContextHelper.get().beanForType(ArtifactoryServersCommonService.class);
        List<?> activeMembers = commonService.getActiveMembers();
        // A null member list counts as one server, while an empty list gives zero.
        numOfActiveServers = activeMembers != null ? activeMembers.size() : 1;
        return numOfActiveServers;
    }
}
