// Stand-in for the server core: its default (unlicensed) Crowd web add-on.
package org.talleto.addon.wicket;

import org.springframework.stereotype.Component;

@Component
public class CrowdWebAddonDefault implements CrowdWebAddon {
}
