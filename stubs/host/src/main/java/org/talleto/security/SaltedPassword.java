// Stand-in for the server core: a stored password with its salt.
package org.talleto.security;

public class SaltedPassword {

    private final String password;
    private final String salt;

    public SaltedPassword(String password, String salt) {
        this.password = password;
        this.salt = salt;
    }

    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }
}
