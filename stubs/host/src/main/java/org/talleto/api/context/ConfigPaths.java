// Stand-in for the server core: the installed add-ons, named in the start's settings (key "addons"), none licensed at start.
package org.talleto.api.context;

import com.google.common.collect.ImmutableMap;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonInfo;
import org.talleto.addon.AddonState;
import org.talleto.common.ArtifactoryHome;

public class ConfigPaths {

    private final ArtifactoryHome home;

    public ConfigPaths(ArtifactoryHome home) {
        this.home = home;
    }

    public ImmutableMap<String, AddonInfo> getInstalledAddonPaths() {
        ImmutableMap.Builder<String, AddonInfo> addons = ImmutableMap.builder();
        for (String name : StringUtils.split(home.getArtifactoryProperties().getProperty("addons", ""), ", ")) {
            addons.put(name, new AddonInfo(name, AddonState.NOT_LICENSED, new Properties()));
        }
        return addons.build();
    }
}
