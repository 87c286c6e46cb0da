package org.jalrenor.repomd.pypi.model;

import java.util.List;

/**
 * The core metadata of a Python distribution (PKG-INFO / METADATA, or the fields of an upload form).
 */
public class PypiMetadata {
    public String metadataVersion;
    public String name;
    public String version;
    public List<String> platform;
    public String supportedPlatform;
    public String summary;
    public String description;
    public List<String> keywords;
    public String homepage;
    public String downloadUrl;
    public String author;
    public String authorEmail;
    public String requiresPython;
    public String license;
    public List<String> classifiers;
    public List<String> requires;
    public List<String> provides;
    public List<String> obsoletes;
    public String yanked;

    /**
     * A metadata field name as the upload form names it: "Home-page" is "home_page", "Metadata-Version" is
     * "metadata_version".
     */
    public static String fieldToMultipartStyle(String fieldName) {
        return fieldName.trim().toLowerCase().replace('-', '_');
    }
}
