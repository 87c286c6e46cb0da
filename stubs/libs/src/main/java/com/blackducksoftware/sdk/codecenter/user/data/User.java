// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a user of the server.
package com.blackducksoftware.sdk.codecenter.user.data;

public class User implements java.io.Serializable {
    private UserIdToken id;
    private UserNameToken name;

    public UserIdToken getId() {
        return id;
    }

    public void setId(UserIdToken id) {
        this.id = id;
    }

    public UserNameToken getName() {
        return name;
    }

    public void setName(UserNameToken name) {
        this.name = name;
    }
}
