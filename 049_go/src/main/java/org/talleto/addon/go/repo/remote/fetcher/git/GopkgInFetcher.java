/*
 * Adapts the GitHub-backed fetcher to gopkg.in paths, where the last path segment carries the
 * package name and major version as name.vN. Owner and repo are parsed from that form, and only
 * versions whose major matches the one in the project name are listed. Tag info is never skipped,
 * and a failed mod-file response is replaced by a not-found or a default go.mod response.
 */
package org.talleto.addon.go.repo.remote.fetcher.git;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.talleto.addon.go.util.GoVersionUtils;
import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.HttpUtils;
import org.jalrenor.repomd.go.utils.GoResponseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch go remote packages from gopkg.in, using github api.
 */
public class GopkgInFetcher extends GoGithubFetcher {

    private static final Logger log = LoggerFactory.getLogger(GoGithubFetcher.class);
    private static final String PROTOCOL = "^(http(s)?://gopkg.in/)";
    private static final String PKG = "(.+)";
    /**
     * PROTOCOL holds two capturing groups, the whole prefix and the optional s, which is why PKG
     * ends up as group 3.
     */
    private static final Pattern GOPKG_PATTERN = Pattern.compile(PROTOCOL + PKG);
    // Group index of PKG within GOPKG_PATTERN
    private static final int PKG_GROUP = 3;


    public GopkgInFetcher(String projectName, String projectUrl, InternalRepositoryService repoService, PropertiesService propertiesService, DownloadService downloadService, VcsGitConfiguration gitConfig, VcsRemoteHandler vcsRemoteHandler) {
        super(projectName, projectUrl, repoService, propertiesService, downloadService, gitConfig, vcsRemoteHandler);
    }

    @Override
    public String getOwner(String s) {
        Matcher matcher = GOPKG_PATTERN.matcher(s);
        if (matcher.matches()) {
            String pkg = matcher.group(PKG_GROUP);
            String[] sp = pkg.split("/");
            if (sp.length == 1) {
                String dv = dotV(sp[0]);
                if (dv != null) {
                    return "go-" + dv;
                }
            }
            if (sp.length >= 2) {
                return sp[0];
            }
        }
        return null;
    }

    @Override
    public String getRepo(String s) {
        Matcher matcher = GOPKG_PATTERN.matcher(s);
        if (matcher.matches()) {
            String pkg = matcher.group(PKG_GROUP);
            String[] sp = pkg.split("/");
            if (sp.length == 1) {
                return dotV(sp[0]);
            }
            if (sp.length >= 2) {
                return dotV(sp[1]);
            }
        }
        return null;
    }


    /**
     * Splitting on .v must give exactly two parts with a non-empty name: yaml.v2 gives yaml, while
     * a.v1.v2, .v2 and plain yaml all give null.
     */
    private String dotV(String str) {
        String[] split = str.split("\\.v");
        if (split.length == 2 && split[0].length() > 0) {
            return split[0];
        }
        return null;
    }

    @Override
    public Map<String, String> filterVersionsList(TreeMap<String, String> versionsMap, String repoKey) {
        //filter by version
        int projectMajorVersion = GoVersionUtils.getGoPkgInMajorProjectVersion(projectName);
        // Entries are removed through the iterator, which is what the base class needs since it
        // ignores the return value; tags and branch pseudo-versions whose major differs from the
        // project's are both dropped.
        Iterator<Map.Entry<String, String>> it = versionsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String version = entry.getKey();
            if (projectMajorVersion != GoVersionUtils.getMajorVersion(version)) {
                it.remove();
            }
        }

        return versionsMap;
    }

    @Override
    public boolean skipTagInfo(String projectName, String version, boolean incompatible) {
        //skip check
        return false;
    }

    @Override
    public Response overrideModResponse(Response response, String version) {

        // 401 and 403 are consumed and reported as not found, any other unsuccessful status is
        // consumed and replaced by a default go.mod built from projectName, and successful
        // responses fall through to the parent handling.
        if (response.getStatus() == HttpStatus.SC_UNAUTHORIZED
                || response.getStatus() == HttpStatus.SC_FORBIDDEN) {
            consumeModResponse(response);
            return GoResponseUtil.notFoundResponse();
        } else if (!HttpUtils.isSuccessfulResponseCode(response.getStatus())) {
            consumeModResponse(response);
            return GoResponseUtil.defaultGoModResponse(projectName);
        } else {
            return super.overrideModResponse(response, version);
        }
    }

}
