// Stand-in for the server core: the base of the LDAP services, making an LDAP template for a server setting
// (bound as its manager DN when it has one, else anonymous).
package org.talleto.security.ldap;

import org.apache.commons.lang.StringUtils;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.talleto.descriptor.security.ldap.LdapSetting;

public abstract class AbstractLdapService {

    public LdapTemplate createLdapTemplate(LdapSetting settings) {
        LdapContextSource contextSource = new LdapContextSource();
        contextSource.setUrl(settings.getLdapUrl());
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
