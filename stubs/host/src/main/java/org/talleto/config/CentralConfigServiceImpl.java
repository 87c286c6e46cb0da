// Stand-in for the server core: the central configuration, taken from the start's settings (its base URL).
package org.talleto.config;

import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.springframework.stereotype.Service;

@Service
public class CentralConfigServiceImpl implements InternalCentralConfigService {

    private MutableCentralConfigDescriptor descriptor = load();

    private static MutableCentralConfigDescriptor load() {
        MutableCentralConfigDescriptor descriptor = new MutableCentralConfigDescriptor();
        descriptor.setUrlBase(ArtifactoryHome.get().getArtifactoryProperties().getProperty("urlBase", null));
        descriptor.setXrayConfig(new XrayDescriptor());
        return descriptor;
    }

    @Override
    public CentralConfigDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public MutableCentralConfigDescriptor getMutableDescriptor() {
        return descriptor;
    }

    @Override
    public void reloadConfiguration() {
        descriptor = load();
    }
}
