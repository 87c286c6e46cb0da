/*
 * Adds nothing to BuildLicensesScopePanel: every constructor argument, including the nullable
 * default scope set, is passed through unchanged.
 */
package org.talleto.addon.blackduck.wicket.build.scopes;

import java.util.Set;

import javax.annotation.Nullable;

import org.talleto.addon.license.ui.build.BuildLicensesScopePanel;
import org.jalrenor.build.api.Build;

public class BuildScopePanel extends BuildLicensesScopePanel {

    public BuildScopePanel(String id, Build build, boolean defaultIncludePublished, boolean defaultDependencies,
            @Nullable Set<String> defaultSelectedScopes) {
        super(id, build, defaultIncludePublished, defaultDependencies, defaultSelectedScopes);
    }
}
