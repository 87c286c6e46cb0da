/*
 * Maps dpkg metadata parsed from a Debian package onto repository properties. Each non-blank field
 * becomes a deb.* property, except the license, which goes under artifactory.licenses. Existing
 * properties are carried into the new set except the six deb.* keys, so regenerated package
 * metadata is not mixed with older deb.* values while user-set properties survive.
 */
package org.talleto.addon.debian.property;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.dpkgcommon.property.DpkgPropertyWriter;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

public class DebianPropertyWriter extends DpkgPropertyWriter {
    @Override
    protected void populatePackageTypeSpecificProperties(Properties propsToWrite, DpkgMetadata metadata) {
        // Blank or null fields are skipped, so no empty-valued properties are written.
        if (StringUtils.isNotBlank(metadata.packageName)) {
            propsToWrite.put("deb.name", metadata.packageName);
        }
        if (StringUtils.isNotBlank(metadata.version)) {
            propsToWrite.put("deb.version", metadata.version);
        }
        if (StringUtils.isNotBlank(metadata.maintainer)) {
            propsToWrite.put("deb.maintainer", metadata.maintainer);
        }
        if (StringUtils.isNotBlank(metadata.section)) {
            propsToWrite.put("deb.section", metadata.section);
        }
        if (StringUtils.isNotBlank(metadata.website)) {
            propsToWrite.put("deb.website", metadata.website);
        }
        if (StringUtils.isNotBlank(metadata.priority)) {
            propsToWrite.put("deb.priority", metadata.priority);
        }
        if (StringUtils.isNotBlank(metadata.license)) {
            propsToWrite.put("artifactory.licenses", metadata.license);
        }
    }

    @Override
    protected void preserveExistingProperties(Properties existingProps, Properties propsToWrite, RepoPath path) {
        // A null existing set means nothing is preserved.
        if (existingProps != null) {
            existingProps.entries().stream()
                    .filter(this::propIsNotDebMetadata)
                    .forEach(property -> propsToWrite.put(property.getKey(), property.getValue()));
        }
    }

    private boolean propIsNotDebMetadata(Map.Entry<String, String> property) {
        String propKey = property.getKey();
        // Comparison ignores case, so a key like DEB.Name is also dropped. Any other key,
        // including artifactory.licenses, is copied through.
        return !propKey.equalsIgnoreCase("deb.name") &&
                !propKey.equalsIgnoreCase("deb.version") &&
                !propKey.equalsIgnoreCase("deb.maintainer") &&
                !propKey.equalsIgnoreCase("deb.section") &&
                !propKey.equalsIgnoreCase("deb.website") &&
                !propKey.equalsIgnoreCase("deb.priority");
    }
}
