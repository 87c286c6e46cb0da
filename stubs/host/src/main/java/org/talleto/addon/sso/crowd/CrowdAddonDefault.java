// Stand-in for the server core: its default (unlicensed) Crowd add-on, which logs nobody in.
package org.talleto.addon.sso.crowd;

import org.springframework.stereotype.Component;

@Component
public class CrowdAddonDefault implements CrowdAddon {
}
