/*
 * Release bundle lookup data; the all-args constructor takes name, version, checksums, repoKey in
 * declared order.
 */
package org.jalrenor.xray.client.models.releasebundle;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.jalrenor.xray.client.models.event.ChecksumData;

@Data
@AllArgsConstructor
public class ReleaseBundleStatusRequest {
    private String releaseBundleName;

    private String releaseBundleVersion;

    private ChecksumData checksums;

    private String repoKey;
}
