// Stand-in for the server core: an entry of a remote server's folder listing.
package org.talleto.repo.remote.browse;

public class RemoteItem {

    private final String url;
    private final boolean directory;

    public RemoteItem(String url, boolean directory) {
        this.url = url;
        this.directory = directory;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * The last element of the URL.
     */
    public String getName() {
        String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
