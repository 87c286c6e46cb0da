// Stand-in for the server core: an incoming request as the core hands it to the remote-repository interceptors.
package org.talleto.request;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

public interface Request {

    RepoPath getRepoPath();

    String getHeader(String name);

    String getParameter(String name);

    /**
     * The properties given with the path (";a=1;b=2").
     */
    default Properties getProperties() {
        return new Properties();
    }

    default boolean hasProperties() {
        return !getProperties().isEmpty();
    }

    /**
     * Whether the path asks for a checksum of the item (".sha1", ".sha256", ".md5").
     */
    default boolean isChecksum() {
        String path = getRepoPath().getPath();
        return path.endsWith(".sha1") || path.endsWith(".sha256") || path.endsWith(".md5");
    }

    default boolean isFromAnotherArtifactory() {
        return false;
    }

    default boolean isHeadOnly() {
        return false;
    }

    default boolean isRange() {
        return false;
    }

    default long getLastModified() {
        return 0;
    }

    default long getIfModifiedSince() {
        return -1;
    }

    default boolean hasIfModifiedSince() {
        return getIfModifiedSince() > 0;
    }

    default boolean isNewerThan(long time) {
        return getLastModified() > time;
    }

    default Enumeration<String> getHeadersKeys() {
        return Collections.emptyEnumeration();
    }

    default Enumeration getHeaders(String headerName) {
        String value = getHeader(headerName);
        return Collections.enumeration(value == null ? Collections.emptyList() : Collections.singletonList(value));
    }

    default Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    default Enumeration<String> getHeaderValues(String headerName) {
        return getHeaders(headerName);
    }

    default String getServletContextUrl() {
        return null;
    }

    default String getUri() {
        return getRepoPath().toPath();
    }

    default Map<String, String[]> getParameters() {
        return Collections.emptyMap();
    }

    /**
     * The entry of the (archive) item asked for ("a.zip!/dir/entry"), null for the item itself.
     */
    default String getZipResourcePath() {
        return null;
    }

    default boolean isZipResourceRequest() {
        return getZipResourcePath() != null;
    }

    default boolean isNoneMatch(String etag) {
        return true;
    }

    default boolean hasIfNoneMatch() {
        return false;
    }

    default String[] getParameterValues(String name) {
        String value = getParameter(name);
        return value == null ? null : new String[]{value};
    }

    default InputStream getInputStream() throws IOException {
        return null;
    }

    default long getContentLength() {
        return -1;
    }

    default String getClientAddress() {
        return null;
    }
}
