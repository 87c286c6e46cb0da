// Stand-in for the server core: the metadata of a NuGet package as the UI shows it.
package org.talleto.nuget;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class NuMetaData implements Serializable {

    private final String id;
    private final String version;
    private final String title;
    private final String authors;
    private final String owners;
    private final String licenseUrl;
    private final String projectUrl;
    private final String iconUrl;
    private final boolean requireLicenseAcceptance;
    private final String description;
    private final String summary;
    private final String language;
    private final String tags;
    private final String releaseNotes;
    private final String copyright;
    private final List<NuDependency> dependencies;
    private final List<?> references;
    private final List<NuSpecFrameworkAssembly> frameworkAssemblies;
}
