// Stand-in for the server core: an item of a deep file list (/api/storage/<repo>/<path>?list): its path under the
// listed folder, size, last modified time (ISO-8601), whether it is a folder, checksums, and metadata times.
package org.talleto.api.rest.artifact;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class FileListElement {

    private String uri;
    private long size;
    private String lastModified;
    private boolean folder;
    private String sha1;
    private String sha2;
    private Map<String, String> mdTimestamps;

    public FileListElement() {
    }

    public FileListElement(String uri, long size, String lastModified, boolean folder) {
        this.uri = uri;
        this.size = size;
        this.lastModified = lastModified;
        this.folder = folder;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getSha2() {
        return sha2;
    }

    public void setSha2(String sha2) {
        this.sha2 = sha2;
    }

    /**
     * When each kind of metadata (e.g. "properties") last changed, ISO-8601; null when none.
     */
    public Map<String, String> getMdTimestamps() {
        return mdTimestamps;
    }

    public void setMdTimestamps(Map<String, String> mdTimestamps) {
        this.mdTimestamps = mdTimestamps;
    }

    public void addMdTimestamp(String metadataName, String timestamp) {
        if (mdTimestamps == null) {
            mdTimestamps = new LinkedHashMap<>();
        }
        mdTimestamps.put(metadataName, timestamp);
    }
}
