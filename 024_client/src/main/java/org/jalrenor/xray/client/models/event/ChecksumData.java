package org.jalrenor.xray.client.models.event;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An artifact's checksums as sent to Xray; equal when all three are equal.
 */
@Data
@NoArgsConstructor
public class ChecksumData {
    private String sha1;
    private String sha256;
    private String md5;
}
