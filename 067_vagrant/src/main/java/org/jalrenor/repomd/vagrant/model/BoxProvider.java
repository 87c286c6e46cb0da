package org.jalrenor.repomd.vagrant.model;

/**
 * One provider (virtualbox, libvirt...) of a box version and the URL its .box file is downloaded from.
 */
public class BoxProvider {

    private final String name;
    private final String url;

    public BoxProvider(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
