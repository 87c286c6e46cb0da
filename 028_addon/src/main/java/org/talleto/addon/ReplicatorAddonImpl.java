/*
 * Answers replicator registration and config-file requests by delegating to ReplicatorService and
 * adding proxy data from the central configuration. register lets the service register the request
 * first, then builds a fresh response from the default proxy, if any, and the service's external
 * base URL. reCreateReplicatorConfigFile deletes the existing yaml under the bundled replicator
 * home's etc folder only when the local replicator is enabled, then asks the service to write the
 * file again in every case.
 */
package org.talleto.addon;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.talleto.addon.common.replicator.ReplicatorService;
import org.talleto.addon.replicator.ReplicatorAddon;
import org.talleto.addon.replicator.ReplicatorDetails;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.replicator.Proxy;
import org.talleto.api.replicator.ReplicatorRegistrationRequest;
import org.talleto.api.replicator.ReplicatorRegistrationResponse;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReplicatorAddonImpl implements ReplicatorAddon {


    @Autowired
    ReplicatorService replicatorService;

    @Autowired
    private CentralConfigService centralConfigService;

    @Override
    public ReplicatorRegistrationResponse register(ReplicatorRegistrationRequest registrationRequest) {
        // Built empty and filled below; when no default proxy is configured its proxy stays unset
        // and only the external URL is added.
        ReplicatorRegistrationResponse replicatorDetailsResponse = new ReplicatorRegistrationResponse();
        // Of the details the service returns after registering, only the external base URL is
        // copied into the response.
        ReplicatorDetails replicatorDetails = replicatorService.register(registrationRequest);

        // The descriptor is only read here; nothing on it is changed.
        ProxyDescriptor defaultProxy = centralConfigService.getMutableDescriptor().getDefaultProxy();
        //set replicator proxy info (if artifactory has default proxy)
        if (defaultProxy != null) {
            Proxy proxy = Proxy.builder()
                    .host(defaultProxy.getHost())
                    .port(defaultProxy.getPort())
                    .username(defaultProxy.getUsername())
                    .password(CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), defaultProxy.getPassword()))
                    .build();
            replicatorDetailsResponse.setDefaultProxy(proxy);
        }

        //set replicator external base url
        replicatorDetailsResponse.setExternalUrl(replicatorDetails.getExternalBaseUrl());
        return replicatorDetailsResponse;
    }

    @Override
    public String getExternalUrl() {
        return replicatorService.getExternalUrl();
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void reCreateReplicatorConfigFile() throws IOException {
        // Resolves to "<bundled replicator home>/etc".
        String replicatorEtcFolder = ArtifactoryHome.get().getBundledReplicatorHomeDir() + "/" + "etc";
        File replicatorConfigFile = new File(replicatorEtcFolder,"replicator.artifactory.yaml");
        // A disabled local replicator or an absent file skips the delete, but the create call
        // below still runs; forceDelete throws IOException when deletion fails, so the create is
        // then skipped.
        if (replicatorService.isLocalReplicatorEnabled() && replicatorConfigFile.exists()) {
            FileUtils.forceDelete(replicatorConfigFile);
        }
        //create the replicator yaml file again
        replicatorService.createReplicatorConfigFile();
    }

    @Override
    public ReplicatorDetails getReplicatorDetails() {
        return replicatorService.getReplicatorDetails();
    }
}
