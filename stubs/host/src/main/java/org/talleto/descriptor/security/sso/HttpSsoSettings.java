// Stand-in for the server core: the HTTP SSO section of the security configuration (settings httpSso.proxied,
// httpSso.remoteUserRequestVariable, httpSso.noAutoUserCreation, httpSso.syncLdapGroups).
package org.talleto.descriptor.security.sso;

import java.io.Serializable;

import org.talleto.common.ArtifactoryProperties;

public class HttpSsoSettings implements Serializable {

    private boolean httpSsoProxied;
    private String remoteUserRequestVariable = "REMOTE_USER";
    private boolean noAutoUserCreation;
    private boolean syncLdapGroups;

    public HttpSsoSettings() {
    }

    public HttpSsoSettings(HttpSsoSettings other) {
        httpSsoProxied = other.httpSsoProxied;
        remoteUserRequestVariable = other.remoteUserRequestVariable;
        noAutoUserCreation = other.noAutoUserCreation;
        syncLdapGroups = other.syncLdapGroups;
    }

    /**
     * The section the settings give, null when they name no proxy.
     */
    public static HttpSsoSettings fromSettings(ArtifactoryProperties settings) {
        if (settings.getProperty("httpSso.proxied", null) == null) {
            return null;
        }
        HttpSsoSettings sso = new HttpSsoSettings();
        sso.httpSsoProxied = Boolean.parseBoolean(settings.getProperty("httpSso.proxied", null));
        sso.remoteUserRequestVariable = settings.getProperty("httpSso.remoteUserRequestVariable", "REMOTE_USER");
        sso.noAutoUserCreation = Boolean.parseBoolean(settings.getProperty("httpSso.noAutoUserCreation", "false"));
        sso.syncLdapGroups = Boolean.parseBoolean(settings.getProperty("httpSso.syncLdapGroups", "false"));
        return sso;
    }

    public boolean isHttpSsoProxied() {
        return httpSsoProxied;
    }

    public void setHttpSsoProxied(boolean httpSsoProxied) {
        this.httpSsoProxied = httpSsoProxied;
    }

    public String getRemoteUserRequestVariable() {
        return remoteUserRequestVariable;
    }

    public void setRemoteUserRequestVariable(String remoteUserRequestVariable) {
        this.remoteUserRequestVariable = remoteUserRequestVariable;
    }

    public boolean isNoAutoUserCreation() {
        return noAutoUserCreation;
    }

    public void setNoAutoUserCreation(boolean noAutoUserCreation) {
        this.noAutoUserCreation = noAutoUserCreation;
    }

    public boolean isSyncLdapGroups() {
        return syncLdapGroups;
    }

    public void setSyncLdapGroups(boolean syncLdapGroups) {
        this.syncLdapGroups = syncLdapGroups;
    }
}
