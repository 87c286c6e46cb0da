// Stand-in for the server core: a file as the REST API describes it.
package org.talleto.api.rest.artifact;

public class RestFileInfo {
    public String uri;
    public String slf;
    public String downloadUri;
    public String repo;
    public String path;
    public String created;
    public String lastModified;
    public long size;
    public String mimeType;
}
