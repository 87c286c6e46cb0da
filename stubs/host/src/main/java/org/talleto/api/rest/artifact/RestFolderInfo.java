// Stand-in for the server core: a folder as the REST API describes it.
package org.talleto.api.rest.artifact;

public class RestFolderInfo {
    public String uri;
    public String repo;
    public String path;
    public String created;
    public String createdBy;
    public String lastModified;
    public String modifiedBy;
    public String lastUpdated;
}
