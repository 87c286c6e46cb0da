/*
 * Plain Jackson-mapped request body that names one stored artifact by repository, path, sha256,
 * id, repository type and a folder flag. Annotations rename three properties to the JSON keys
 * art_id, repo_type and is_folder; the rest use their Java names.
 */
package org.jalrenor.xray.client.models.status;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import org.jalrenor.xray.client.models.request.XrayRequest;

public class ArtifactDownloadStatusRequest implements XrayRequest
{
    private String repo;
    private String path;
    private String sha256;
    /**
     * The annotation on the private field is picked up together with the public getter and setter,
     * so all three map to art_id.
     */
    @JsonProperty("art_id")
    private String artifactoryId;
    @JsonProperty("repo_type")
    private String repoType;
    private boolean isFolder;

    /**
     * Jackson needs this no-argument constructor to create the object before it calls the setters.
     */
    public ArtifactDownloadStatusRequest()
    {}

    /**
     * The id comes first here, unlike the field order, so callers must pass the arguments in
     * exactly this order.
     */
    public ArtifactDownloadStatusRequest(String artifactoryId, String repo, String path, String repoType, String sha256, boolean isFolder)
    {
        this.repo = repo;
        this.artifactoryId = artifactoryId;
        this.path = path;
        this.repoType = repoType;
        this.sha256 = sha256;
        this.isFolder = isFolder;
    }

    public String getArtifactoryId()
    {
        return artifactoryId;
    }

    public void setArtifactoryId(String artifactoryId)
    {
        this.artifactoryId = artifactoryId;
    }

    public String getRepo()
    {
        return repo;
    }

    public void setRepo(String repoKey)
    {
        this.repo = repoKey;
    }

    public String getRepoType()
    {
        return repoType;
    }

    public void setRepoType(String repoType)
    {
        this.repoType = repoType;
    }

    /**
     * Without the explicit name, Jackson would derive "isFolder" from getIsFolder instead of the
     * key is_folder.
     */
    @JsonGetter("is_folder")
    public boolean getIsFolder() { return isFolder; }

    @JsonSetter("is_folder")
    public void setIsFolder(boolean isFolder) { this.isFolder = isFolder; }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getSha256()
    {
        return sha256;
    }

    public void setSha256(String sha256)
    {
        this.sha256 = sha256;
    }
}
