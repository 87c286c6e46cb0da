// Stand-in for the server core: the service id of this server, made of its server id.
package org.talleto.security.access;

import org.talleto.api.context.ContextHelper;
import org.springframework.stereotype.Service;

@Service
public class AccessServiceImpl implements AccessService {

    @Override
    public ServiceId getArtifactoryServiceId() {
        return new ServiceId("talleto", ContextHelper.get().getServerId());
    }
}
