/*
 * Per-repository flags for blocking downloads, read from snake_case JSON keys. Both are primitive
 * booleans, so an absent key leaves the flag false.
 */
package org.jalrenor.xray.client.models.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class XrayRepoPolicySettings {
    @JsonProperty("block_download_enabled")
    private boolean blockDownloadEnabled;
    @JsonProperty("block_unscanned_download_enabled")
    private boolean blockUnscannedDownloadEnabled;

    public XrayRepoPolicySettings(final boolean blockDownloadEnabled, final boolean blockUnscannedDownloadEnabled) {
        this.blockDownloadEnabled = blockDownloadEnabled;
        this.blockUnscannedDownloadEnabled = blockUnscannedDownloadEnabled;
    }
}
