package org.talleto.addon.nuget.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;

/**
 * The metadata element of a .nuspec. Dependencies hold {@link NuSpecDependency} and {@link NuSpecDependencyGroup}
 * items, references hold {@link NuSpecReference} and {@link NuSpecReferenceGroup} items, as the .nuspec lists them.
 */
@Getter
@Setter
@XStreamAlias("metadata")
public class NuSpecMetadata implements Serializable {
    private String id;
    private String version;
    private String title;
    private String authors;
    private String owners;
    private String licenseUrl;
    private String projectUrl;
    private String iconUrl;
    private boolean requireLicenseAcceptance;
    private String description;
    private String summary;
    private String releaseNotes;
    private String copyright;
    private String language;
    private String tags;
    private String minClientVersion;
    private List<Object> dependencies;
    private List<Object> references;
    private List<NuSpecFrameworkAssembly> frameworkAssemblies;

    /**
     * A package needs an id and a version.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(id) && StringUtils.isNotBlank(version);
    }
}
