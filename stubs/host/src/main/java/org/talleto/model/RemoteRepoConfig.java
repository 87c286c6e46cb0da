// Stand-in for the server core: the configuration of a remote repository (its key and URL).
package org.talleto.model;

public class RemoteRepoConfig {

    private String key;
    private String url;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
