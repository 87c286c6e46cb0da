/*
 * Builds an IndexedRelease from a module's parsed metadata, plus artifact facts from an
 * ArtifactAttributesProvider and the Artifact itself. The hyphenated module name is split into an
 * author, used for the Owner, and a short module name, used for ModuleMinor. The full name and
 * version feed the slugs and the URIs built by PuppetUtils. Checksum, download count and creation
 * time come from the provider, while size and last-modified time come from the artifact. Fields
 * with no source here are set to null, and the validation score is set to zero.
 */
package org.jalrenor.repomd.puppet.model;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.puppet.common.ArtifactAttributesProvider;
import org.jalrenor.repomd.puppet.util.PuppetUtils;

public class MetadataToRelease {
    public IndexedRelease convert(ModuleMetadata moduleMetadata, ArtifactAttributesProvider provider, Artifact artifact) throws IOException {
        IndexedRelease indexedRelease = new IndexedRelease();

        Owner owner = new Owner();
        // For a name such as puppetlabs-stdlib, the owner slug, URI and username all use the
        // author part, puppetlabs.
        owner.setSlug(getAuthor(moduleMetadata.getName()));
        owner.setUri(PuppetUtils.getUserUri(getAuthor(moduleMetadata.getName())));
        owner.setUsername(getAuthor(moduleMetadata.getName()));
        owner.setGravatarId(null);

        ModuleMinor module = new ModuleMinor();
        module.setName(getModule(moduleMetadata.getName()));
        module.setUri(PuppetUtils.getModuleUri(moduleMetadata.getName()));
        module.setSlug(moduleMetadata.getName());
        module.setOwner(owner);

        indexedRelease.setModule(module);
        // The release slug appends the version to the full name, so puppetlabs-stdlib at version
        // 4.1.0 gives puppetlabs-stdlib-4.1.0.
        indexedRelease.setSlug(moduleMetadata.getName() + "-" + moduleMetadata.getVersion());
        indexedRelease.setVersion(moduleMetadata.getVersion());
        indexedRelease.setUri(PuppetUtils.getReleaseUri(moduleMetadata.getName(), moduleMetadata.getVersion()));

        // With no declared tags, the release is tagged with just its short module name, for
        // example stdlib.
        if (moduleMetadata.getTags() == null) {
            indexedRelease.setTags(Lists.newArrayList(getModule(moduleMetadata.getName())));
        } else {
            indexedRelease.setTags(moduleMetadata.getTags());
        }

        indexedRelease.setSupported(moduleMetadata.getSupported());
        indexedRelease.setEndorsement(moduleMetadata.getEndorsement());
        indexedRelease.setModuleGroup(moduleMetadata.getModuleGroup());
        indexedRelease.setFileMd5(provider.getMd5(artifact));
        indexedRelease.setFileSize(artifact.getLength());
        indexedRelease.setFileUri(PuppetUtils.getFileUri(moduleMetadata.getName(), moduleMetadata.getVersion()));
        indexedRelease.setMetadata(moduleMetadata);
        indexedRelease.setDownloads(provider.getDownloads(artifact));
        indexedRelease.setLicense(moduleMetadata.getLicense());
        indexedRelease.setValidationScore(0);
        indexedRelease.setCreatedAt(getDate(new Date(provider.getCreatedAt(artifact))));
        indexedRelease.setUpdatedAt(getDate(new Date(artifact.getLastModified())));
        indexedRelease.setDeletedAt(null);
        indexedRelease.setDeletedFor(null);
        indexedRelease.setChangelog(null);
        indexedRelease.setReadme(null);

        return indexedRelease;
    }

    /**
     * Splits on every hyphen and keeps index 0, the author; for a-b-c the author is a.
     */
    private String getAuthor(String moduleName) {
        return moduleName.split("-", 0)[0];
    }

    /**
     * Index 1 is the short name, so a-b-c gives b and drops c, and a name without a hyphen makes
     * this throw ArrayIndexOutOfBoundsException.
     */
    private String getModule(String moduleName) {
        return moduleName.split("-", 0)[1];
    }

    /**
     * Formats in the JVM default time zone with a numeric offset such as +0000; a new
     * SimpleDateFormat on each call means no formatter instance is shared.
     */
    private String getDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        return df.format(date);
    }
}
