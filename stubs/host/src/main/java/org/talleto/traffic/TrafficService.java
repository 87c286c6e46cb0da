// Stand-in for the server core: the traffic log of transfers.
package org.talleto.traffic;

import org.talleto.traffic.entry.DownloadEntry;

public interface TrafficService {

    /**
     * Whether transfers are logged.
     */
    boolean isActive();

    void handleTrafficEntry(DownloadEntry entry);
}
