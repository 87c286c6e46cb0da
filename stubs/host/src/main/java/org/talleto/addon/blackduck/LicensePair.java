// Stand-in for the server core: a licence name with its link on the governance server.
package org.talleto.addon.blackduck;

public class LicensePair implements java.io.Serializable {
    private String name;
    private String link;

    public LicensePair() {
    }

    public LicensePair(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
