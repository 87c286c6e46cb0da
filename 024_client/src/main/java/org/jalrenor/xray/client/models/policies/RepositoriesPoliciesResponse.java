/*
 * Response carrying per-repository policy settings as a map keyed by string, with Lombok-generated
 * accessors and equality that includes the base class.
 */
package org.jalrenor.xray.client.models.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.jalrenor.xray.client.models.response.XrayResponseBase;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class RepositoriesPoliciesResponse extends XrayResponseBase {
    /**
     * Filled from the JSON key "repo_policy_settings"; it stays null when that key is absent.
     */
    @JsonProperty("repo_policy_settings")
    private Map<String, XrayRepoPolicySettings> repoPolicySettingsMap;
}
