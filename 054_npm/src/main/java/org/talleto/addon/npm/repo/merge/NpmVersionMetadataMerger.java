/*
 * Fetches one version of an npm package from a member repository of a virtual repository and
 * rewrites its tarball URL under the virtual repo id. merge asks the local or remote handler for
 * the version, accepts only a 200 response with a body, and parses a string body as JSON. The
 * result is stored as mergedMetadata and replaces whatever an earlier call stored rather than
 * being combined with it.
 */
package org.talleto.addon.npm.repo.merge;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.npm.repo.NpmRemoteRepoHandler;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RealRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.rest.handler.NpmLocalRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmVersionMetadataMerger extends NpmMetadataMerger<NpmMetadata> {

    private static final Logger log = LoggerFactory.getLogger(NpmVersionMetadataMerger.class);

    private Repo<NpmWorkContext> repo;
    private String packageName;
    private String packageVersion;
    private NpmRequestContext context;
    private NpmRemoteRepoHandler npmRemoteRepoHandler;

    public NpmVersionMetadataMerger(InternalRepositoryService repoService, Repo<NpmWorkContext> repo,
            String name, String version, NpmRequestContext context, NpmRemoteRepoHandler npmRemoteRepoHandler) {
        // The same latest-by-publish setting as the package merger is passed to the base class,
        // though this class picks no latest version itself.
        super(repoService, repo.getId(), ConstantValues.npmTagLatestByPublish.getBoolean());
        this.repo = repo;
        this.packageName = name;
        this.packageVersion = version;
        this.context = context;
        this.npmRemoteRepoHandler = npmRemoteRepoHandler;
    }

    @Override
    protected boolean merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        // Each call wraps the shared request once more, so member handlers never see the client's
        // If-None-Match value.
        convertContext(context);
        Response response = null;
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                response = new NpmLocalRepoHandler().getVersionMetadata(createNpmRepo(realRepoKey, context
                        .httpRequest), packageName, packageVersion, context);
            } else {
                response = npmRemoteRepoHandler.getVersionMetadata(createNpmRepo(realRepoKey, context
                        .httpRequest), packageName, packageVersion, context);
            }
        }
        // Blacked-out members and non-200 or empty responses fall through to return false.
        if (responseNotEmpty(response)) {
            // the entity is either a json string or an already parsed metadata object
            Object entity = response.getEntity();
            NpmMetadata versionInfo = null;
            if (entity instanceof String) {
                try {
                    versionInfo = JacksonReader.bytesAsClass(
                            ((String) entity).getBytes(Charset.forName("UTF-8")), NpmMetadata.class);
                } catch (IOException e) {
                    log.error("Unable to covert string response to npm metadata: {}", e.getMessage());
                    log.debug("Unable to covert string response to npm metadata: {}", e.getMessage(), e);
                }
            } else if (entity instanceof NpmMetadata) {
                versionInfo = (NpmMetadata) response.getEntity();
            }
            if (versionInfo != null) {
                // replace the tarball url to point at the virtual repo
                String baseUrl = PathUtils.addTrailingSlash(repo.getWorkContext().getBaseUrl());
                // Splits at the last "/<member repo key>/" path segment before the package segment. With
                // key "npm-local", ".../npm-local/foo/-/foo-1.0.0.tgz" keeps
                // "/foo/-/foo-1.0.0.tgz" behind the virtual id.
                String tarball = versionInfo.dist.tarball;
                int keyIndex = tarball.lastIndexOf("/" + realRepoKey + "/",
                        tarball.lastIndexOf("/-/") - realRepoKey.length() - 2);
                // Adding the key length plus one points at the slash after the key. The fallback
                // keeps the text after the first occurrence of the key, or an empty string when
                // the key is absent.
                String filePath = keyIndex >= 0 ? tarball.substring(keyIndex + realRepoKey.length() + 1)
                        : StringUtils.substringAfter(tarball, realRepoKey);
                versionInfo.dist.tarball = baseUrl + repo.getId() + filePath;
                // The last member that returns a parsable version wins, because each success
                // overwrites the previous one.
                mergedMetadata = versionInfo;
                return true;
            }
        }
        return false;
    }

    private void convertContext(final NpmRequestContext context) {
        context.httpRequest = new HttpServletRequestWrapper(context.httpRequest) {
            @Override
            public String getHeader(String name) {
                if (StringUtils.equals(name, "If-None-Match")) {
                    // An empty value stands in for the client's entity tag, so a conditional
                    // request cannot yield a 304 without a body.
                    return "";
                }
                return super.getHeader(name);
            }
        };
    }
    
    private boolean responseNotEmpty(Response response) {
        // Any status other than 200 counts as empty, even when a body is present.
        return response != null && response.getEntity() != null 
                && response.getStatus() == Response.Status.OK.getStatusCode();
    }

}
