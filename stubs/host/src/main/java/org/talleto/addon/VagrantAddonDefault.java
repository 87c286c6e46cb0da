// Stand-in for the server core: its default (unlicensed) Vagrant add-on.
package org.talleto.addon;

import org.springframework.stereotype.Component;

@Component
public class VagrantAddonDefault implements VagrantAddon {
}
