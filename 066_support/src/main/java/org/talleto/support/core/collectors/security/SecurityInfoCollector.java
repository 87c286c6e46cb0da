/*
 * Writes three single-sign-on settings of the security service to security_info.txt in the
 * bundle's temporary folder, one key=value line each, through the ContentCollector's doCollect
 * hook.
 */
package org.talleto.support.core.collectors.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.talleto.api.security.SecurityService;
import org.talleto.support.config.security.SecurityInfoConfiguration;
import org.jalrenor.support.common.core.collectors.ContentCollector;

/**
 * Writes the security settings (no secrets).
 */
public class SecurityInfoCollector extends ContentCollector<SecurityInfoConfiguration> {
    private final SecurityService securityService;

    public SecurityInfoCollector(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Override
    protected boolean doCollect(SecurityInfoConfiguration configuration, File tmpDir) throws IOException {
        // Values are concatenated as they are, so a null request variable appears as the text
        // "null"; lines end in \n on every platform.
        String info = "httpSsoProxied=" + securityService.isHttpSsoProxied() + "\n"
                + "noHttpSsoAutoUserCreation=" + securityService.isNoHttpSsoAutoUserCreation() + "\n"
                + "httpSsoRemoteUserRequestVariable=" + securityService.getHttpSsoRemoteUserRequestVariable() + "\n";
        // Files.write creates the file or overwrites an existing one. UTF-8 gives the same bytes
        // on every platform.
        Files.write(new File(tmpDir, "security_info.txt").toPath(), info.getBytes(StandardCharsets.UTF_8));
        // Reaching this line means the write succeeded; an IOException goes to the caller instead.
        return true;
    }

    @Override
    protected String getContentName() {
        return "security info";
    }
}
