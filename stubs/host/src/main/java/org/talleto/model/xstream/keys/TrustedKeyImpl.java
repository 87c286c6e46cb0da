// Stand-in for the server core: the stored trusted key (also read back from an export's trusted.keys.json).
package org.talleto.model.xstream.keys;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.talleto.keys.TrustedKey;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TrustedKeyImpl implements TrustedKey {

    private String kid;
    private String trustedKey;
    private String fingerprint;
    private String alias;
    private long issued;
    private String issuedBy;
    private long expiry;
}
