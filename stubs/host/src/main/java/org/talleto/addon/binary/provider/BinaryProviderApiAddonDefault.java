// Stand-in for the server core: its default (unlicensed) binary services add-on, which serves no binary (403).
package org.talleto.addon.binary.provider;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.springframework.stereotype.Component;
import org.talleto.api.rest.binary.services.Part;
import org.talleto.rest.exception.ForbiddenWebAppException;

@Component
public class BinaryProviderApiAddonDefault implements BinaryProviderApiAddon {

    private static final String MESSAGE = "Reading binaries by checksum needs a licence";

    @Override
    public InputStream getBinaryBySha256(String sha256) {
        throw new ForbiddenWebAppException(MESSAGE);
    }

    @Override
    public InputStream getBinaryPartBySha256(String sha256, long start, long end) {
        throw new ForbiddenWebAppException(MESSAGE);
    }

    @Override
    public void getBinaryPartsBySha256(String sha256, List<Part> ranges, InputStream inputStream,
            OutputStream outputStream) {
        throw new ForbiddenWebAppException(MESSAGE);
    }
}
