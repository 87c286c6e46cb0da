// Stand-in for the server core: an authentication provider of a realm (a login source) that knows its users.
package org.talleto.security;

import java.util.Set;

import org.springframework.security.authentication.AuthenticationProvider;

public interface RealmAwareAuthenticationProvider extends AuthenticationProvider {

    String getRealm();

    void addExternalGroups(String username, Set<UserGroupInfo> groups);

    boolean userExists(String username);
}
