// Stand-in for the server core: the principal of an authenticated request, a user of the store.
package org.talleto.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class SimpleUser extends User {

    private transient UserInfo descriptor;

    public SimpleUser(String username, Collection<? extends GrantedAuthority> authorities) {
        super(username, "", authorities);
    }

    /**
     * The principal of a stored user: "admin" and "user" authorities for an admin, "user" for the others.
     */
    public SimpleUser(UserInfo user) {
        this(user.getUsername(), user.isAdmin() ? java.util.Arrays.asList(
                new org.springframework.security.core.authority.SimpleGrantedAuthority("admin"),
                new org.springframework.security.core.authority.SimpleGrantedAuthority("user"))
                : java.util.Collections.singletonList(
                new org.springframework.security.core.authority.SimpleGrantedAuthority("user")));
        descriptor = user;
    }

    /**
     * The user it was made of, null when made of a name only.
     */
    public UserInfo getDescriptor() {
        return descriptor;
    }
}
