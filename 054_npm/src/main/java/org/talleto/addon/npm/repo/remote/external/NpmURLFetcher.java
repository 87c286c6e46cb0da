/*
 * Fetches an npm dependency given as a plain URL by downloading that URL directly into
 * "_external/" of the configured remote repository, with the package name in the file name. When
 * the external versioning constant is on, the version folder found in the URL is inserted into the
 * stored file name. Versions that share a file name then get different paths.
 */
package org.talleto.addon.npm.repo.remote.external;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.client.util.PathUtils;

public class NpmURLFetcher extends NpmRemoteFetcher {
    private final String dependency;
    private final String packageName;

    /**
     * Needs a path segment that starts with major.minor and has at least one more character,
     * followed by a ".tgz" file name. "/1.2.3/pkg.tgz" matches, "/1.2/pkg.tgz" does not, and a
     * trailing query string prevents any match.
     */
    private static final Pattern EXTERNAL_URL_PATTERN = Pattern.compile(".*/(?<version>\\d+\\.\\d+[\\w.-]+)/[\\w.-]+\\.tgz");

    public NpmURLFetcher(VirtualRepoDescriptor virtualRepoDescriptor, String dependency, String packageName) {
        super(virtualRepoDescriptor);
        this.dependency = dependency;
        this.packageName = packageName;
    }

    @Override
    public RepoPath getRepoPath() {
        boolean externalVersioning = ConstantValues.npmExternalVersioningEnabled.getBoolean();
        String fileName = externalVersioning ? injectVersion(dependency) : PathUtils.getFileName(dependency);
        return RepoPathFactory.create(remoteRepoKey(), "_external/" + packageName + "-" + fileName);
    }

    @Override
    protected String getAlternativeRemoteDownloadUrl() {
        return dependency;
    }

    @Override
    protected String getDependencyUrl() {
        return dependency;
    }

    /**
     * Falls back to the plain file name when no version is found or the file name is empty.
     */
    static String injectVersion(@NonNull String path) {
        String version = getVersion(path);
        String file = PathUtils.getFileName(path);
        if (version == null || StringUtils.isEmpty(file)) {
            return file;
        }
        String extension = PathUtils.getExtension(path);
        // potentially extension of the whole string
        if (file.length() <= extension.length()) {
            return file;
        }
        // additionally strip the dot
        int endIndex = file.length() - extension.length() - 1;
        // For "pkg.tgz" with extension "tgz", endIndex is 7 - 3 - 1 = 3, so file becomes "pkg" and
        // the result is "pkg-1.2.3.tgz".
        file = file.substring(0, endIndex);
        return file + "-" + version + "." + extension;
    }

    private static String getVersion(String dependency) {
        Matcher matcher = EXTERNAL_URL_PATTERN.matcher(dependency);
        if (matcher.matches()) {
            return matcher.group("version");
        }
        return null;
    }
}
