// Stand-in for the server core: the security bean of the filtered templates: the current user from the users
// service; no encrypted password (the stand-in core keeps no master key).
package org.talleto.security;

import org.springframework.stereotype.Component;
import org.talleto.api.context.ContextHelper;

@Component
public class SecurityImpl implements Security {

    @Override
    public String getCurrentUsername() {
        return AuthenticationHolder.getUsername();
    }

    @Override
    public User getCurrentUser() {
        String username = getCurrentUsername();
        UserInfo user = ContextHelper.get().beanForType(UserGroupServiceImpl.class).findUser(username, false);
        return new User() {
            @Override
            public String getUsername() {
                return username;
            }

            @Override
            public String getEmail() {
                return user != null ? user.getEmail() : null;
            }

            @Override
            public boolean isAdmin() {
                return user != null && user.isAdmin();
            }

            @Override
            public boolean isAnonymous() {
                return AuthenticationHolder.ANONYMOUS.equals(username);
            }
        };
    }

    @Override
    public String getEncryptedPassword() {
        return null;
    }

    @Override
    public String getEscapedEncryptedPassword() {
        String password = getEncryptedPassword();
        return password == null ? null : password.replace("$", "\\$").replace("{", "\\{").replace("}", "\\}");
    }
}
