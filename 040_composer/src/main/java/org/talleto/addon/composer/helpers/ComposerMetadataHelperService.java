/*
 * Builds a ComposerMetadataInfo view of a Composer package at a repo path. ComposerService
 * extracts the version metadata, and then general info, the description and the require
 * dependencies are copied into the view. General info covers name, version, type, keywords,
 * licenses and authors. Missing metadata yields null, and each optional list is left unset when
 * its field is absent.
 */
package org.talleto.addon.composer.helpers;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.composer.ComposerDependency;
import org.talleto.addon.composer.ComposerInfo;
import org.talleto.addon.composer.ComposerMetadataInfo;
import org.talleto.addon.composer.ComposerService;
import org.talleto.repo.RepoPath;
import org.codehaus.jackson.JsonNode;
import org.jalrenor.repomd.composer.model.ComposerVersionMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComposerMetadataHelperService {

    @Autowired
    ComposerService composerService;

    public ComposerMetadataInfo getComposerMetadataInfo(RepoPath repoPath) {
        ComposerVersionMetadata metadata = composerService.extractMetadata(repoPath);
        // Callers get null rather than an empty info when the service extracts no metadata.
        if (metadata == null) {
            return null;
        }
        ComposerMetadataInfo metadataInfo = new ComposerMetadataInfo();
        metadataInfo.setComposerInfo(getGeneralInfo(metadata, repoPath));
        metadataInfo.setDescription(metadata.description);
        metadataInfo.setDependencies(getDependenciesInfo(metadata));
        return metadataInfo;
    }

    private List<ComposerDependency> getDependenciesInfo(ComposerVersionMetadata metadata) {
        // Returns null, not an empty list, when nothing is required, so the dependencies stay
        // unset on the info.
        if (metadata.require == null || metadata.require.isEmpty()) {
            return null;
        }
        ArrayList<ComposerDependency> dependencies = new ArrayList<>();
        // Adds one dependency per require entry, pairing the package name with its version
        // constraint, in the map's iteration order.
        metadata.require
                .forEach((name, version) -> dependencies.add(new ComposerDependency(name, version)));
        return dependencies;
    }

    private ComposerInfo getGeneralInfo(ComposerVersionMetadata metadata, RepoPath repoPath) {
        ComposerInfo composerInfo = new ComposerInfo();
        composerInfo.setName(metadata.name);

        // The version falls back to the one stored in the path's properties, then to an empty
        // string, so the info never holds a null version.
        String version;
        if (metadata.version != null) {
            version = metadata.version;
        } else {
            String versionFromProps = composerService.getVersionFromProps(repoPath);
            version = versionFromProps != null ? versionFromProps : "";
        }

        composerInfo.setVersion(version);
        // A blank or missing type defaults to library.
        composerInfo.setType(StringUtils.isNotBlank(metadata.type) ? metadata.type : "library");

        if (metadata.keywords != null) {
            List<String> keywordsList = new ArrayList<>();
            metadata.keywords.forEach(node -> keywordsList.add(node.getTextValue()));
            composerInfo.setKeywords(keywordsList);
        }

        if (metadata.license != null) {
            List<String> licensesList = new ArrayList<>();

            // A license may be a single string or an array. A non-array with non-blank text
            // becomes one entry. Anything else is iterated and only textual elements are kept, so
            // ["MIT", 5] gives just MIT.
            if (!metadata.license.isArray() && StringUtils.isNotBlank(metadata.license.getTextValue())) {
                licensesList.add(metadata.license.getTextValue());
            } else {
                metadata.license.forEach(license -> {
                    if (license.getTextValue() != null) {
                        licensesList.add(license.getTextValue());
                    }
                });
            }
            composerInfo.setLicenses(licensesList);
        }

        if (metadata.authors != null) {
            List<String> authorsList = new ArrayList<>();

            // Only authors with a non-blank name are listed, and the other fields of each author
            // are ignored. An author without a name is skipped rather than added as empty.
            metadata.authors.forEach(author -> {
                JsonNode name = author.get("name");
                if (name != null && StringUtils.isNotBlank(name.getTextValue())) {
                    authorsList.add(name.getTextValue());
                }
            });
            composerInfo.setAuthors(authorsList);
        }

        return composerInfo;
    }
}
