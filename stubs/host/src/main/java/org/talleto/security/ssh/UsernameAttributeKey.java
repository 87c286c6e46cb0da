// Stand-in for the server core: the SSH session attribute that holds the name of the user who logged in.
package org.talleto.security.ssh;

import org.apache.sshd.common.AttributeStore;

public class UsernameAttributeKey extends AttributeStore.AttributeKey<String> {

    @Override
    public boolean equals(Object o) {
        return o instanceof UsernameAttributeKey;
    }

    @Override
    public int hashCode() {
        return UsernameAttributeKey.class.hashCode();
    }
}
