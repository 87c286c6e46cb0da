// Stand-in for the server core: its research service (a bean for the add-ons that take one); asks the server behind a
// remote repository's URL what it is (GET <server>/api/system/version answered with a "version"), for smart remotes.
package org.talleto.rest.common.service;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.UpstreamRepoKind;
import org.talleto.model.RemoteRepoConfig;

@Service
public class ResearchServiceImpl implements org.talleto.api.repo.ResearchService {

    /**
     * ARTIFACTORY when the server behind the URL answers its version, else OTHER.
     */
    public UpstreamRepoKind getUpstreamRepoKind(RemoteRepoConfig remoteRepoConfig) {
        String repoUrl = remoteRepoConfig.getUrl();
        if (repoUrl == null) {
            return UpstreamRepoKind.OTHER;
        }
        String url = repoUrl.endsWith("/") ? repoUrl.substring(0, repoUrl.length() - 1) : repoUrl;
        url = url.substring(0, url.lastIndexOf('/')) + "/api/system/version";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return UpstreamRepoKind.OTHER;
            }
            try (InputStream in = connection.getInputStream()) {
                Map<?, ?> answer = new ObjectMapper().readValue(in, Map.class);
                return answer.get("version") != null ? UpstreamRepoKind.ARTIFACTORY : UpstreamRepoKind.OTHER;
            }
        } catch (Exception e) {
            return UpstreamRepoKind.OTHER;
        }
    }
}
