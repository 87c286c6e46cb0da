/*
 * Jackson binds the supported_package_types array to a list of XraySupportedType and ignores other
 * keys; the list is null when the key is absent. Lombok adds the accessors.
 */
package org.jalrenor.xray.client.models.support;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * The repository types that Xray supports.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupportedTypesResponse extends XrayResponseBase {

    @JsonProperty("supported_package_types")
    private List<XraySupportedType> supportedPackageTypes;
}
