// Stand-in for the server core: its research service (a bean for the add-ons that take one); asks the server behind a
// remote repository's URL what it is (GET <server>/api/system/version: {"version", "features": [{"name"}]}), for
// smart remotes; null when it cannot tell.
package org.talleto.rest.common.service;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Service;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.features.VersionFeature;
import org.talleto.repo.HttpRepositoryConfigurationImpl;

@Service
public class ResearchServiceImpl implements org.talleto.api.repo.ResearchService {

    public ResearchResponse getSmartRepoCapabilities(HttpRepositoryConfigurationImpl configuration) {
        return research(configuration.getUrl());
    }

    public ResearchResponse getSmartRepoCapabilities(HttpRepoDescriptor descriptor) {
        return research(descriptor.getUrl());
    }

    private ResearchResponse research(String repoUrl) {
        if (repoUrl == null) {
            return null;
        }
        String url = repoUrl.endsWith("/") ? repoUrl.substring(0, repoUrl.length() - 1) : repoUrl;
        url = url.substring(0, url.lastIndexOf('/')) + "/api/system/version";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return new ResearchResponse(false, null, null);
            }
            try (InputStream in = connection.getInputStream()) {
                Map<?, ?> answer = new ObjectMapper().readValue(in, Map.class);
                List<VersionFeature> features = new ArrayList<>();
                if (answer.get("features") instanceof List) {
                    for (Object feature : (List<?>) answer.get("features")) {
                        features.add(new VersionFeature(String.valueOf(((Map<?, ?>) feature).get("name"))));
                    }
                }
                return new ResearchResponse(true, (String) answer.get("version"), features);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static class ResearchResponse {
        private final boolean artifactory;
        private final String version;
        private final List<VersionFeature> features;

        public ResearchResponse(boolean artifactory, String version, List<VersionFeature> features) {
            this.artifactory = artifactory;
            this.version = version;
            this.features = features;
        }

        public boolean isArtifactory() {
            return artifactory;
        }

        public String getVersion() {
            return version;
        }

        public List<VersionFeature> getFeatures() {
            return features;
        }
    }
}
