// Stand-in for the server core: Spring Security's LDAP template with a search for many entries that takes
// search controls and a request processor (paged results).
package org.talleto.security.ldap;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DirContextProcessor;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;

import javax.naming.directory.SearchControls;
import java.util.LinkedHashSet;
import java.util.Set;

public class NewSpringSecurityLdapTemplate extends SpringSecurityLdapTemplate {

    public NewSpringSecurityLdapTemplate(ContextSource contextSource) {
        super(contextSource);
    }

    /**
     * The entries under the base (relative to the context's base) that match the filter.
     */
    public Set<DirContextOperations> searchForMultipleEntries(String base, String filter, SearchControls controls,
            DirContextProcessor processor) {
        ContextMapper<DirContextOperations> mapper = ctx -> (DirContextOperations) ctx;
        return new LinkedHashSet<>(search(base, filter, controls, mapper,
                processor != null ? processor : new LdapTemplate.NullDirContextProcessor()));
    }
}
