/*
 * Carries one nupkg search hit: its repository path, its properties, optional file info and a
 * download count. Its accessors read NuGet metadata such as id, version and digest out of the
 * stored properties.
 */
package org.talleto.addon.nuget.search;

import java.util.Set;

import org.talleto.addon.nuget.NuGetProperties;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.md.PropertiesInfo;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.RepoPath;

/**
 * Holds attributes of a search result for nupkg files.
 */
public class NuPkgSearchResult {

    private RepoPath repoPath;
    public PropertiesImpl props;
    private FileInfo fileInfo;
    private long downloadCount;

    /**
     * Leaves every reference field null and the download count at 0 until the setters fill them.
     */
    public NuPkgSearchResult() {
    }

    /**
     * Wraps the given properties in a new PropertiesImpl instead of storing the caller's object as
     * the field.
     */
    public NuPkgSearchResult(RepoPath repoPath, PropertiesInfo properties) {
        this.repoPath = repoPath;
        this.props = new PropertiesImpl(properties);
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(PropertiesImpl props) {
        this.props = props;
    }

    public void setRepoPath(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public long getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public String getId() {
        return NuGetProperties.Id.extract(props);
    }

    public String getVersion() {
        return NuGetProperties.Version.extract(props);
    }

    public String getDigest() {
        return NuGetProperties.Digest.extract(props);
    }

    /**
     * Only the exact lowercase string "true" yields true; "True", "yes", a missing property or
     * null all yield false.
     */
    public boolean getBooleanProperty(NuGetProperties prop) {
        String boolString = prop.extract(props);
        return (boolString != null && Boolean.TRUE.toString().equals(boolString));
    }

    public String getProperty(NuGetProperties prop) {
        return prop.extract(props);
    }

    /**
     * Reads the raw value set stored under the property's node name directly, instead of going
     * through extract like the other accessors.
     */
    public Set<String> getProperties(NuGetProperties prop) {
        return props.get(prop.nodePropertyName());
    }
}
