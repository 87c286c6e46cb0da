// Stand-in for the server core: the web add-on that the Crowd configuration page asks to test a connection and list the
// Crowd groups.
package org.talleto.addon.wicket;

import java.util.Collections;
import java.util.Set;

import org.talleto.addon.Addon;
import org.talleto.descriptor.security.sso.CrowdSettings;

public interface CrowdWebAddon extends Addon {

    /**
     * Unlicensed, there is no Crowd integration to test.
     */
    default void testCrowdConnection(CrowdSettings crowdSettings) throws Exception {
        throw new IllegalStateException("The Atlassian Crowd integration needs a licence");
    }

    /**
     * The Crowd groups (of the user, when one is named) under the settings.
     */
    default Set findCrowdGroups(String username, CrowdSettings crowdSettings) {
        return Collections.emptySet();
    }
}
