/*
 * Re-shapes a GemInfo into the field names the API uses, such as gem_uri and homepage_uri. from()
 * copies name, version, platform, authors, info and homepage, and takes the download URI
 * separately because GemInfo carries none. Summary and license are left out.
 */
package org.talleto.addon.gems.model;

import org.jalrenor.metadata.extractor.model.GemDependenciesInfo;
import org.jalrenor.metadata.extractor.model.GemInfo;

/**
 * A gem as the RubyGems API describes it (/api/v1/gems/NAME, /api/v1/search): its fields are named as the API's.
 */
public class GemInfoForRest {
    private String name;
    private String version;
    private String platform;
    private String authors;
    private String info;
    /**
     * The underscore stays in the name, so the accessors are getGem_uri and setGem_uri.
     */
    private String gem_uri;
    private String homepage_uri;
    private GemDependenciesInfo dependencies;

    /**
     * gemUri is stored as given, with no check or change.
     */
    public static GemInfoForRest from(GemInfo gemInfo, String gemUri) {
        GemInfoForRest result = new GemInfoForRest();
        result.setName(gemInfo.getName());
        result.setVersion(gemInfo.getVersion());
        result.setPlatform(gemInfo.getPlatform());
        result.setAuthors(gemInfo.getAuthors());
        result.setInfo(gemInfo.getInfo());
        result.setGem_uri(gemUri);
        // GemInfo's homepage becomes homepage_uri.
        result.setHomepage_uri(gemInfo.getHomepage());
        // The same dependencies object is shared rather than copied, so later changes to it show
        // through both objects.
        result.setDependencies(gemInfo.getDependencies());
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getGem_uri() {
        return gem_uri;
    }

    public void setGem_uri(String gem_uri) {
        this.gem_uri = gem_uri;
    }

    public String getHomepage_uri() {
        return homepage_uri;
    }

    public void setHomepage_uri(String homepage_uri) {
        this.homepage_uri = homepage_uri;
    }

    public GemDependenciesInfo getDependencies() {
        return dependencies;
    }

    public void setDependencies(GemDependenciesInfo dependencies) {
        this.dependencies = dependencies;
    }
}
