package org.jalrenor.xray.client.models.token;

import lombok.Data;

/**
 * The user name and password that Xray gives a token for.
 */
@Data
public class XrayTokenRequest {

    private String name;
    private String password;
}
