// Stand-in for the maker's security library: the one BouncyCastle JCA provider, registered with the JDK's security providers.
package org.jalrenor.security.util;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class BCProviderFactory {

    private BCProviderFactory() {
    }

    public static synchronized Provider getProvider() {
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        return provider;
    }
}
