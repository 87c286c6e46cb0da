/*
 * Supplies the opkg-specific part of the dpkg property writer. It maps selected fields of parsed
 * package metadata to "opkg.*" properties, and when existing properties are carried over it drops
 * any earlier values for those same keys, so the metadata properties always come from the latest
 * extraction.
 */
package org.talleto.addon.opkg.property;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.dpkgcommon.property.DpkgPropertyWriter;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

public class OpkgPropertyWriter extends DpkgPropertyWriter {

    @Override
    protected void populatePackageTypeSpecificProperties(Properties propsToWrite, DpkgMetadata metadata) {
        // A field is written only when it has non-whitespace text; a null or blank field produces
        // no property rather than an empty one.
        if (StringUtils.isNotBlank(metadata.packageName)) {
            propsToWrite.put("opkg.name", metadata.packageName);
        }
        if (StringUtils.isNotBlank(metadata.version)) {
            propsToWrite.put("opkg.version", metadata.version);
        }
        if (StringUtils.isNotBlank(metadata.architecture)) {
            propsToWrite.put("opkg.architecture", metadata.architecture);
        }
        if (StringUtils.isNotBlank(metadata.maintainer)) {
            propsToWrite.put("opkg.maintainer", metadata.maintainer);
        }
        if (StringUtils.isNotBlank(metadata.section)) {
            propsToWrite.put("opkg.section", metadata.section);
        }
        if (StringUtils.isNotBlank(metadata.website)) {
            propsToWrite.put("opkg.website", metadata.website);
        }
        if (StringUtils.isNotBlank(metadata.priority)) {
            propsToWrite.put("opkg.priority", metadata.priority);
        }
    }

    @Override
    protected void preserveExistingProperties(Properties existingProps, Properties propsToWrite, RepoPath path) {
        if (existingProps != null) {
            Set<Map.Entry<String, String>> existingProperties = existingProps.entries();
            // Every existing entry except the seven opkg metadata keys is copied across, so a
            // field that is now blank loses its old value instead of keeping it.
            existingProperties.stream()
                    .filter(this::propIsNotOpkgMetadata)
                    .forEach(property -> propsToWrite.put(property.getKey(), property.getValue()));
        }
    }

    private boolean propIsNotOpkgMetadata(Map.Entry<String, String> property) {
        String propKey = property.getKey();
        // Keys are compared ignoring case, so "OPKG.Name" also counts as metadata and is dropped.
        return !(propKey.equalsIgnoreCase("opkg.name")
                || propKey.equalsIgnoreCase("opkg.version")
                || propKey.equalsIgnoreCase("opkg.architecture")
                || propKey.equalsIgnoreCase("opkg.maintainer")
                || propKey.equalsIgnoreCase("opkg.section")
                || propKey.equalsIgnoreCase("opkg.website")
                || propKey.equalsIgnoreCase("opkg.priority"));
    }
}
