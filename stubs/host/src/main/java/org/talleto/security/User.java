// Stand-in for the server core: the current user as templates see it.
package org.talleto.security;

public interface User {

    String getUsername();

    String getEmail();

    boolean isAdmin();

    boolean isAnonymous();
}
