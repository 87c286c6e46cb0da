// Stand-in for the server core: the principal of an authenticated request, a user of the store.
package org.talleto.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class SimpleUser extends User {

    public SimpleUser(String username, Collection<? extends GrantedAuthority> authorities) {
        super(username, "", authorities);
    }
}
