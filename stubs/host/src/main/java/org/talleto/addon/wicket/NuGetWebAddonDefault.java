// Stand-in for the server core: its default (unlicensed) NuGet web add-on, which shows no feed URL.
package org.talleto.addon.wicket;

import org.apache.wicket.markup.html.basic.Label;
import org.springframework.stereotype.Component;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;

@Component
public class NuGetWebAddonDefault implements NuGetWebAddon {

    @Override
    public Label getNuGetUrlLabel(VirtualRepoDescriptor repoDescriptor) {
        Label label = new Label("nuGetRepoUrlLabel", "");
        label.setVisible(false);
        label.setOutputMarkupPlaceholderTag(true);
        return label;
    }
}
