// Stand-in for the server core: an entry of the security REST API's lists (a name and its URI).
package org.talleto.security;

public class SecurityEntityListItem {

    private String name;
    private String uri;

    public SecurityEntityListItem() {
    }

    public SecurityEntityListItem(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
