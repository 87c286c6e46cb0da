/*
 * Converts gem identity between several forms: JRuby arrays and hashes from marshalled index data,
 * the Java NameVersionPlatformTuple, and stored .gem files whose version and platform come from
 * repository properties. It also builds a deploy file name from a tuple. All methods are static
 * and share no state.
 */
package org.talleto.addon.gems.index.merge;

import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.helpers.RepoHelper;
import org.talleto.addon.gems.helpers.RubyHelper;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.api.properties.PropertiesService;
import org.talleto.sapi.fs.VfsItem;
import org.jruby.RubyArray;
import org.jruby.RubyHash;
import org.jruby.RubyString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MetadataTransformHelper {
    private static final Logger log = LoggerFactory.getLogger(MetadataTransformHelper.class);

    /**
     * This expects an array of the form [name, version, platform]. A version that is itself an
     * array is reduced to its first element before toString is called.
     */
    public static NameVersionPlatformTuple rubyToNvpTuple(RubyArray rubyArray) {
        String name = (String) rubyArray.get(0);
        Object version = rubyArray.get(1);
        if (version.getClass() == RubyArray.class) {
            version = ((RubyArray) version).get(0);
        }

        String versionString = version.toString();
        Object platform = rubyArray.get(2);
        // A platform that is neither a Java nor a JRuby string, for example nil or a platform
        // object, becomes "ruby".
        String platformString = platform.getClass().equals(RubyString.class)
                || platform.getClass().equals(String.class) ? (String) platform : "ruby";

        return new NameVersionPlatformTuple(name, versionString, platformString);
    }


    public static RubyArray nvpTupleToRuby(RubyHelper rubyHelper, NameVersionPlatformTuple nvpTuple) {
        return rubyHelper.nvpToRuby(nvpTuple);
    }

    @Nullable
    public static NameVersionPlatformTuple fsItemToNvpTuple(VfsItem fsItem, PropertiesService propertiesService) {
        final String fsName = fsItem.getName();
        if (fsName.endsWith(".gem")) {
            // get props
            final String repoKey = fsItem.getRepoKey();
            final Map<String, Multimap<String, String>> propertiesMap = RepoHelper.getProperties(
                    repoKey,
                    "gems",
                    Arrays.asList(fsName),
                    Arrays.asList("gem.version", "gem.platform"),
                    propertiesService
            );

            final Multimap<String, String> properties = propertiesMap.get(fsName);
            final String version = RepoHelper.first(properties.get("gem.version"));
            // The name is the file name cut before "-" plus the version. With version 1.2.0,
            // "rake-1.2.0-java.gem" gives the name "rake".
            final String name = StringUtils.substringBefore(fsName, "-" + version);
            String platform = RepoHelper.first(properties.get("gem.platform"));
            // A missing gem.platform property means the default "ruby" platform.
            if (platform == null) {
                platform = "ruby";
            }


            return new NameVersionPlatformTuple(name, version, platform);
        } else {
            return null;
        }
    }

    public static String nvpToGemDeployName(final NameVersionPlatformTuple nvpTuple) {
        // The platform is appended only when it is set and not "ruby". ("rake", "1.2.0", "java")
        // gives "rake-1.2.0-java", while platform "ruby" gives "rake-1.2.0". No ".gem" suffix is
        // added.
        return nvpTuple.name + "-" + nvpTuple.version + (nvpTuple.platform != null && !"ruby".equals(nvpTuple.platform) ? "-" + nvpTuple.platform : "");
    }

    public static NameVersionPlatformTuple rubyHashToNvpTuple(RubyHash hash) {
        String name = "";
        String version = "";
        String platform = "";
        // Only the keys name, number and platform are read; any other key is ignored. A missing or
        // nil value leaves the field as an empty string.
        for (Object item : hash.entrySet()) {
            Map.Entry entry = (Map.Entry) item;

            final String key = entry.getKey().toString();
            switch (key) {
                case "name":
                    name = entry.getValue() != null ? entry.getValue().toString() : "";
                    break;
                case "number":
                    version = entry.getValue() != null ? entry.getValue().toString() : "";
                    break;
                case "platform":
                    platform = entry.getValue() != null ? entry.getValue().toString() : "";
                    break;
            }
        }

        final boolean valid = !StringUtils.isBlank(name) && !StringUtils.isBlank(version);
        // An invalid tuple is only logged at debug level; it is still returned, blank fields
        // included.
        if (!valid) {
            log.debug("Gems metadata transformer Found corrupted or invalid tuple name='{}' version='{}' platform='{}' ",
                    name, version, platform);
        }

        return new NameVersionPlatformTuple(name, version, platform);
    }
}
