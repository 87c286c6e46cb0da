// Stand-in for the server core: the traffic log of transfers; off (setting traffic.collection.active), an entry is
// logged at debug level when on.
package org.talleto.traffic;

import org.springframework.stereotype.Service;
import org.talleto.common.ArtifactoryHome;
import org.talleto.traffic.entry.DownloadEntry;

@Service
public class TrafficServiceImpl implements TrafficService {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(TrafficServiceImpl.class);

    @Override
    public boolean isActive() {
        return Boolean.parseBoolean(
                ArtifactoryHome.get().getArtifactoryProperties().getProperty("traffic.collection.active", "false"));
    }

    @Override
    public void handleTrafficEntry(DownloadEntry entry) {
        log.debug("Transfer of {}: {} bytes in {} ms to {}", entry.getRepoPath(), entry.getContentLength(),
                entry.getDuration(), entry.getRemoteAddress());
    }
}
