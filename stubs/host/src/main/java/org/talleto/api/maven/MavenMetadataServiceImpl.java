// Stand-in for the server core: the Maven metadata service; this core calculates no maven-metadata.xml, so a request
// is only logged.
package org.talleto.api.maven;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MavenMetadataServiceImpl implements MavenMetadataService {

    private static final Logger log = LoggerFactory.getLogger(MavenMetadataServiceImpl.class);

    @Override
    public void calculateMavenMetadataAsync(MavenMetadataWorkItem workItem) {
        log.info("Maven metadata of {} asked for (not calculated by this core)", workItem.getRepoPath());
    }
}
