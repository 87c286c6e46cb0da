// Stand-in for the server core: its default (unlicensed) distribution add-on, which refuses to distribute.
package org.talleto.addon.distribution;

import java.io.OutputStream;

import org.springframework.stereotype.Component;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.distribution.bundle.models.FileSpec;
import org.talleto.rest.exception.ForbiddenWebAppException;

@Component
public class DistributionAddonDefault implements DistributionAddon {

    @Override
    public BasicStatusHolder distributeArtifact(FileSpec fileSpec, String delegateToken, String auth) {
        throw new ForbiddenWebAppException("Distribution is not available without a licence");
    }

    @Override
    public void distributeArtifactStreaming(String fileTransactionId, FileSpec fileSpec, String delegateToken,
            String auth, String checksum, OutputStream outputStream) {
        throw new ForbiddenWebAppException("Distribution is not available without a licence");
    }
}
