package org.jalrenor.repomd.cocoapods.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;

/**
 * Reads a Ruby podspec (.podspec).
 */
public abstract class PodspecUtils {

    private PodspecUtils() {
    }

    /**
     * Fills the metadata from its Ruby podspec text: the git organisation, repository and tag, branch or commit of
     * its source, and, when asked, the name and version (always read when the metadata has none yet, since the
     * source's tag may name the version).
     */
    public static void resolvePodspecSource(PodspecMetadata metadata, boolean resolveNameAndVersion) {
        String content = metadata.podspecContent;
        if (content == null) {
            return;
        }
        if (resolveNameAndVersion || StringUtils.isBlank(metadata.version)) {
            Matcher attribute = PodspecPatterns.RUBY_ATTRIBUTE.matcher(content);
            String name = null;
            String version = null;
            while (attribute.find()) {
                if ("name".equals(attribute.group(1)) && name == null) {
                    name = attribute.group(3);
                } else if ("version".equals(attribute.group(1)) && version == null) {
                    version = attribute.group(3);
                }
            }
            metadata.name = name;
            metadata.version = version;
        }
        Matcher source = PodspecPatterns.RUBY_SOURCE.matcher(content);
        if (source.find()) {
            Map<String, String> entries = new HashMap<>();
            Matcher entry = PodspecPatterns.RUBY_HASH_ENTRY.matcher(source.group(1));
            while (entry.find()) {
                entries.put(entry.group(1), entry.group(3) != null ? entry.group(3) : entry.group(4));
            }
            resolveGitSource(metadata, entries.get("git"), entries.get("tag"), entries.get("branch"),
                    entries.get("commit"));
        }
    }

    /**
     * The licence types the Ruby podspec declares (none or one).
     */
    public static void resolveLicenses(PodspecMetadata metadata) {
        Matcher license = PodspecPatterns.RUBY_LICENSE.matcher(metadata.podspecContent);
        if (license.find()) {
            String type = license.group(2) != null ? license.group(2) : license.group(4);
            if (StringUtils.isNotBlank(type)) {
                metadata.licenses.add(type);
            }
        }
    }

    /**
     * Sets the git coordinates of a source: a tag wins over a branch, a branch over a commit. A Ruby reference to the
     * version (s.version, s.version.to_s, #{s.version}) is replaced by the version.
     */
    static void resolveGitSource(PodspecMetadata metadata, String gitUrl, String tag, String branch, String commit) {
        if (StringUtils.isBlank(gitUrl)) {
            return;
        }
        String[] orgAndRepo = CocoaPodsUtils.gitOrgAndRepo(gitUrl);
        if (orgAndRepo == null) {
            return;
        }
        String ref = StringUtils.isNotBlank(tag) ? tag : StringUtils.isNotBlank(branch) ? branch : commit;
        if (ref == null) {
            return;
        }
        ref = ref.replaceAll("#\\{\\s*\\w+\\.version(\\.to_s)?\\s*}", StringUtils.defaultString(metadata.version));
        if (ref.matches("\\w+\\.version(\\.to_s)?")) {
            ref = StringUtils.defaultString(metadata.version);
        }
        metadata.gitOrg = orgAndRepo[0];
        metadata.gitRepo = orgAndRepo[1];
        metadata.gitTagOrBranch = ref;
    }
}
