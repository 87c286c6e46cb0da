// Stand-in for the server core: the state of closing a bundle transaction (status, a message, the number of artifacts).
package org.talleto.api.rest.distribution.bundle.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.talleto.bundle.BundleTransactionStatus;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CloseTransactionStatusResponse {
    private BundleTransactionStatus status;
    private String message;
    private int totalArtifacts;
}
