// Stand-in for the server core: smart remote repositories; a cached file's properties are read from the upstream
// server's storage REST call (GET <server>/api/storage/<upstream key>/<path>?properties) and replace the cached
// file's own.
package org.talleto.service;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;

@Service
public class SmartRepoServiceImpl implements SmartRepoService {
    private static final Logger log = LoggerFactory.getLogger(SmartRepoServiceImpl.class);

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private PropertiesService propertiesService;

    @Override
    public boolean isSmartRepo(String repoKey) {
        RemoteRepoDescriptor descriptor = repositoryService.remoteRepoDescriptorByKey(repoKey);
        return descriptor != null && descriptor.getContentSynchronisation() != null
                && descriptor.getContentSynchronisation().isEnabled();
    }

    @Override
    public void updateProperties(RepoResource resource) {
        RepoPath repoPath = resource.getRepoPath();
        String remoteKey = repoPath.getRepoKey().endsWith("-cache")
                ? repoPath.getRepoKey().substring(0, repoPath.getRepoKey().length() - "-cache".length())
                : repoPath.getRepoKey();
        RemoteRepo remote = repositoryService.remoteRepositoryByKey(remoteKey);
        if (remote == null) {
            return;
        }
        String url = remote.getUrl().replaceAll("/+$", "");
        int slash = url.lastIndexOf('/');
        String propertiesUrl = url.substring(0, slash) + "/api/storage/" + url.substring(slash + 1) + "/"
                + repoPath.getPath() + "?properties";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(propertiesUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            Properties properties = new Properties();
            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream()) {
                    Map<?, ?> answer = new ObjectMapper().readValue(in, Map.class);
                    Map<?, ?> values = (Map<?, ?>) answer.get("properties");
                    if (values != null) {
                        values.forEach((key, list) -> ((List<?>) list).forEach(
                                value -> properties.put(String.valueOf(key), String.valueOf(value))));
                    }
                }
            } else if (connection.getResponseCode() != 404) {
                log.debug("Could not read the properties of {} at {}: {}", repoPath, propertiesUrl,
                        connection.getResponseCode());
                return;
            }
            propertiesService.setProperties(RepoPathFactory.create(remoteKey, repoPath.getPath()), properties, false);
        } catch (Exception e) {
            log.debug("Could not read the properties of {} at {}: {}", repoPath, propertiesUrl, e.getMessage());
        }
    }
}
