// Stand-in for the maker's access library: the access service's system calls (its own support bundle).
package org.jalrenor.access.client.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.common.ServiceId;

public class SystemClient {
    private final AccessClient client;

    public SystemClient(AccessClient client) {
        this.client = client;
    }

    public ServiceId getAccessServiceId() {
        return client.getServiceId();
    }

    /**
     * The access service's support bundle (a zip of its own information and the request it was given), empty when
     * it could not be made.
     */
    public Optional<byte[]> createSupportBundle(String bundleConfigJson, String nodeId, String serviceId,
            int timeoutMillis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("access_info.txt"));
            String info = "serviceId=" + getAccessServiceId().getFormattedName() + "\nrequestedBy=" + serviceId
                    + "\nnodeId=" + nodeId + "\n";
            zip.write(info.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("bundle_config.json"));
            zip.write(bundleConfigJson.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.of(out.toByteArray());
    }
}
