// Stand-in for the server core: fetches a token for one login.
package org.talleto.security.providermgr;

import org.talleto.security.props.auth.model.OauthModel;

public interface ProviderMgr {
    OauthModel fetchTokenFromProvider();
}
