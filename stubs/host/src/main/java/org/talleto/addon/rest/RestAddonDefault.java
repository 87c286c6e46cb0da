// Stand-in for the server core: its default (unlicensed) REST add-on.
package org.talleto.addon.rest;

import org.springframework.stereotype.Component;

@Component
public class RestAddonDefault implements RestAddon {
}
