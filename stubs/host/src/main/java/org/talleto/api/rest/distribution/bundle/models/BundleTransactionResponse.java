// Stand-in for the server core: the answer to opening a bundle transaction (JSON: transaction_path).
package org.talleto.api.rest.distribution.bundle.models;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
public class BundleTransactionResponse {
    @JsonProperty("transaction_path")
    private String transactionPath;

    public BundleTransactionResponse transactionPath(String transactionPath) {
        this.transactionPath = transactionPath;
        return this;
    }
}
