// Stand-in for the server core: the release bundles settings as the REST API shows them (JSON:
// incomplete_cleanup_period_hours).
package org.talleto.api.rest.release;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReleaseBundlesConfigModel {
    @JsonProperty("incomplete_cleanup_period_hours")
    private Long incompleteCleanupPeriodHours;
}
