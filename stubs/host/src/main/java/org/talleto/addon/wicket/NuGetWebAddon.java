// Stand-in for the server core: the NuGet web add-on as the UI calls it (the feed URL shown on a virtual repository).
package org.talleto.addon.wicket;

import org.apache.wicket.markup.html.basic.Label;
import org.talleto.addon.Addon;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;

public interface NuGetWebAddon extends Addon {

    Label getNuGetUrlLabel(VirtualRepoDescriptor repoDescriptor);
}
