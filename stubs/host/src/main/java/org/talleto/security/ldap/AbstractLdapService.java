// Stand-in for the server core: the base of the LDAP services, making an LDAP template for a server setting
// (the URL names the server and the base DN; bound as its manager DN when it has one, else anonymous).
package org.talleto.security.ldap;

import org.apache.commons.lang.StringUtils;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.talleto.descriptor.security.ldap.LdapSetting;

public abstract class AbstractLdapService {

    public LdapTemplate createLdapTemplate(LdapSetting settings) {
        // the base DN is the URL's path
        DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(settings.getLdapUrl());
        if (StringUtils.isNotBlank(settings.getManagerDn())) {
            contextSource.setUserDn(settings.getManagerDn());
            contextSource.setPassword(settings.getManagerPassword());
        } else {
            contextSource.setAnonymousReadOnly(true);
        }
        contextSource.afterPropertiesSet();
        LdapTemplate template = new LdapTemplate(contextSource);
        template.setIgnorePartialResultException(true);
        return template;
    }
}
