// Stand-in for the server core: the user name and password another service asks the server to check.
package org.talleto.rest.resource.security;

public class UserAuthDetails {

    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
