/*
 * Lombok builds the accessors, equals and toString; Jackson ignores any keys besides token.
 */
package org.jalrenor.xray.client.models.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * The token Xray gave.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class XrayTokenResponse {

    private String token;
}
