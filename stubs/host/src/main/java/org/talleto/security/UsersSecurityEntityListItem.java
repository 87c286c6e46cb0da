// Stand-in for the server core: an entry of the security REST API's user list (with the user's realm).
package org.talleto.security;

public class UsersSecurityEntityListItem extends SecurityEntityListItem {

    private String realm;

    public UsersSecurityEntityListItem() {
    }

    public UsersSecurityEntityListItem(String name, String uri, String realm) {
        super(name, uri);
        this.realm = realm;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }
}
