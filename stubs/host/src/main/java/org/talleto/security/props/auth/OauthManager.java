// Stand-in for the server core: keeps the token an OAuth provider gave a client tool's login as the user's
// "basictoken" property.
package org.talleto.security.props.auth;

import org.springframework.stereotype.Component;
import org.talleto.api.context.ContextHelper;
import org.talleto.security.props.auth.model.TokenKeyValue;
import org.talleto.storage.security.service.UserGroupStoreService;

@Component
public class OauthManager {

    public TokenKeyValue addExternalToken(String userName, String token) {
        ContextHelper.get().beanForType(UserGroupStoreService.class).addUserProperty(userName, "basictoken", token);
        return new TokenKeyValue("basictoken", token);
    }
}
